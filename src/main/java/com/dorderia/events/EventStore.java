/*
 * Keeps SDK events and in-app campaign rows in a local SQLite database with two tables,
 * vessel_events and mkto_inapp. EventStore and its DbHelper are process-wide singletons. Each
 * public method takes the instance lock, opens the writable database through ensureDatabase, does
 * its work and calls closeDatabase, so no connection stays open between calls. addEvent appends an
 * event and caps the table through trimEvents; getPendingEvents reads every event into an
 * EventBatch and removeEvents deletes rows by id. saveInAppMessage writes campaign rows, the hide,
 * disable, pause and reset methods change their flags, and getTriggerableInAppMessages reads the
 * live ones.
 */
package com.dorderia.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dorderia.inapp.models.InAppMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import dorderia.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to store all events  in the database.
 */
public final class EventStore {

    /**
     * The application context of the first context passed in is kept for the life of the process;
     * contexts in later calls are ignored.
     */
    private static EventStore instance;
    /**
     * Shared by every EventStore and created lazily by DbHelper.getInstance, so all stores use one
     * helper and one database file.
     */
    private static DbHelper sharedHelper = null;
    /**
     * Define all events fields
     */
    private String[] projection = {
            " _id ",
            "event"
    };
    /**
     * Local Database
     */
    private SQLiteDatabase database;
    /**
     * Same object as sharedHelper; closing it in closeDatabase also closes the connection that
     * getWritableDatabase handed out.
     */
    private EventStore.DbHelper helper;
    /**
     * Application Context
     */
    private Context context;


    /**
     * Constructor
     * @param context
     */
    private EventStore(Context context) {
        // The application context is kept instead of the caller's context, and it is later passed
        // to each InAppMessage built in fetchInAppMessage.
        this.context = context.getApplicationContext();
        helper = DbHelper.getInstance(context);
    }

    /**
     * This will return the instance of the EventStore
     *
     * @param context
     * @return instance of EventStore
     */
    public static synchronized EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }

        return instance;
    }

    /**
     * SQLiteOpenHelper implementation that control local database
     */
    static final class DbHelper extends SQLiteOpenHelper {

        private DbHelper(Context context) {
            // Database "dorderia", schema version 2. Raising the version runs onUpgrade, which
            // drops both tables, so pending events and stored campaigns are lost.
            super(context, "dorderia", null, 2);
        }

        /**
         * Singleton helper getter
         *
         * @param context
         * @return SQLiteOpenHelper instance
         */
        public static synchronized DbHelper getInstance(Context context) {
            // The class lock makes the null check and the creation one step, so concurrent callers
            // get the same helper.
            if (sharedHelper == null) {
                sharedHelper = new DbHelper(context.getApplicationContext());
            }
            return sharedHelper;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Each row holds one event's JSON text; _id is the key that getPendingEvents hands out
            // and removeEvents deletes by.
            db.execSQL("create table vessel_events( _id INTEGER PRIMARY KEY, event TEXT NOT NULL);");
            // The unique campaignId lets saveInAppMessage's INSERT OR REPLACE overwrite a campaign
            // instead of adding a second row. The start and end columns hold millisecond times as
            // text. mkto_is_enable is 1 when enabled, 0 when disabled and -1 when hidden.
            db.execSQL("CREATE TABLE IF NOT EXISTS mkto_inapp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "inapp_msg TEXT NOT NULL, campaignId TEXT NOT NULL unique, " +
                    "mkto_inapp_start_at TEXT NOT NULL, mkto_inapp_endtime TEXT NOT NULL, " +
                    "mkto_inapp_trigger_event TEXT NOT NULL, " +
                    "mkto_is_enable INTEGER NOT NULL, mkto_is_paused INTEGER NOT NULL, " +
                    "mkto_inapp_frequency TEXT NOT NULL" +
                    ");");
		}

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Recreating through onCreate means the schema after an upgrade is exactly the one
            // built there.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS vessel_events");
                db.execSQL("DROP TABLE IF EXISTS mkto_inapp");
                onCreate(db);
            }
        }

    }


    /**
     * Opens only when the handle is null or closed, so repeated calls within one operation reuse
     * the connection. With no helper, database keeps its current value and callers check it for
     * null.
     */
    private void ensureDatabase() {
        synchronized (this) {
            // check if database opened
            if (helper != null) {
                if (database == null || !database.isOpen()) {
                    database = helper.getWritableDatabase();
                }
            }
        }
    }

    /**
     * The field is reset to null only if the connection is still open after the helper closes;
     * ensureDatabase treats a closed handle and a null one alike, so either state leads to a
     * reopen.
     */
    private void closeDatabase() {
        synchronized (this) {
            if (helper != null) {
                helper.close();
            }
            if (this.database != null && this.database.isOpen()) {
                this.database.close();
                this.database = null;
            }
        }
    }

    /**
     * Add a new event to database.
     *
     * @param event an event
     */
    public final void addEvent(String event) {
        synchronized (this) {
            // A null or empty event returns here, before any database is opened.
            if (TextUtils.isEmpty(event)) {
                return;
            }
            this.ensureDatabase();
            if (this.database != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("event", event);
                this.database.insert("vessel_events", null, contentValues);
                // Trimming after every insert keeps the table near 500 rows, provided enough rows
                // are removable.
                this.trimEvents(this.database, "vessel_events");
            }
            // Runs even when no database could be opened, so the helper is released on every path
            // after the empty-event check.
            closeDatabase();
        }
    }

    /**
     * Walks the rows in query order and deletes removable ones until 500 remain. A row is
     * removable only if its event_type is set and is none of push, init or user, in any case. With
     * 503 rows whose first two are push events and the rest checkpoints, rows one and two are
     * skipped, rows three to five are deleted, count reaches 500 and the loop stops. With too few
     * removable rows, the table stays above 500.
     */
    private void trimEvents(SQLiteDatabase database, String table) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                database.beginTransaction();
                String[] PROJECTION = new String[]{" _id ", "event"};
                // find the amount of events now saved
                cursor = database.query(table, PROJECTION, null, null, null, null, null);
                // The count covers every row, kept ones included, so the 500 limit applies to the
                // whole table.
                int count = cursor.getCount();
                String sql = new StringBuilder("DELETE from ").append(table).
                        append(" where  _id = ?").toString();
                // delete any events past 500, keeping push, init and user events
                if (count > 500) {
                    cursor.moveToFirst();
                    SQLiteStatement ss = database.compileStatement(sql);
                    // Ends when the count is back to 500 or when the cursor runs out of rows.
                    while (count > 500 && !cursor.isAfterLast()) {
                        String data = cursor.getString(1);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(data);
                        } catch (JSONException e) {
                            // A row that is not JSON is kept, as one without an event_type is.
                            jsonObject = new JSONObject();
                        }
                        String event_type = jsonObject.optString("event_type", "");
                        if (!TextUtils.isEmpty(event_type) && (!event_type.equalsIgnoreCase("push") &&
                                !event_type.equalsIgnoreCase("init") && !event_type.equalsIgnoreCase("user"))) {
                            // One compiled statement is reused for each row, rebinding only the
                            // id.
                            long id = cursor.getLong(0);
                            ss.bindLong(1, id);
                            ss.execute();
                            count--;
                        }
                        cursor.moveToNext();
                    }

                }
                // Reached unless a query or delete throws. Otherwise endTransaction rolls back all
                // deletes from this pass.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // The error is only logged; with no success mark, endTransaction in the finally
                // block rolls the deletes back.
                SdkUtils.logError("Failed to close & save all session");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The guard covers beginTransaction itself throwing, when there is no transaction
                // to end.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }

    }

    /**
     * Return the InAppMessage for the given event name if present.
     * Works only on a database already opened by the caller.
     * @param event_name
     * @return InAppMessage or null
     */
    private synchronized InAppMessage fetchInAppMessage(String event_name) {
        InAppMessage inAppMessage = null;
        try {

            if (null == database) {
                return null;
            }
            // Only reached with a non-null handle; it reopens the connection if it has been
            // closed, and the connection is left open for the caller to close.
            ensureDatabase();

            // Matches an enabled, unpaused campaign for this trigger whose window contains the
            // current time. Dividing the millisecond columns by 1000 gives the Unix seconds that
            // unixepoch expects, so 90000 becomes 90 seconds past the epoch. When several match,
            // the highest _id wins.
            String sql = "select * from mkto_inapp where mkto_is_enable == 1 AND " +
                    "mkto_is_paused == 0 AND mkto_inapp_trigger_event ==?" +
                    " AND datetime(mkto_inapp_endtime /1000,'unixepoch') > datetime('now') " +
                    " AND datetime(mkto_inapp_start_at /1000,'unixepoch') < datetime('now')" +
                    " ORDER BY _id DESC LIMIT 1";
            Cursor cursor = database.rawQuery(sql, new String[]{event_name});
            try {
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex("inapp_msg");
                    String data = cursor.getString(index);
                    JSONObject jsonObject = new JSONObject(data);
                    // A parse or construction error goes to the outer catch, which logs it and
                    // returns null.
                    inAppMessage = new InAppMessage(jsonObject, context);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            SdkUtils.logError("Failed to fetch the InAppMessage for event " + event_name + " "+e.toString());
        }
        return inAppMessage;
    }

    /**
     * Returns the candidates for the in-app-messages which can be triggered
     * @return map of trigger event name to InAppMessage
     */
    public final synchronized HashMap<String, InAppMessage> getTriggerableInAppMessages() {

        HashMap<String, InAppMessage> allInApps = new HashMap<>();
        ensureDatabase();

        String sql = "select DISTINCT mkto_inapp_trigger_event from mkto_inapp";
        // Each distinct trigger name is then resolved by fetchInAppMessage over this same open
        // connection; names with no live campaign are left out of the map.
        Cursor cursor = database.rawQuery(sql, new String[]{});

        if (null != cursor) {
            // On an empty result the cursor is already after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int index = cursor.getColumnIndex("mkto_inapp_trigger_event");
                String event_name = cursor.getString(index);
                InAppMessage inAppMessage = fetchInAppMessage(event_name);
                if (null != inAppMessage) {
                    allInApps.put(event_name, inAppMessage);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        closeDatabase();
        return allInApps;
    }

    /**
     * Get all pending events
     */
    public final synchronized EventBatch getPendingEvents() {
        this.ensureDatabase();
        if (database == null) {
            closeDatabase();
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        Cursor cursor = this.database.query("vessel_events", projection, null, null,
                null, null, null);
        // An empty table yields an empty string and an empty ids array, which the reporter treats
        // as nothing to send.
        cursor.moveToFirst();
        boolean firstPass = true;
        List<String> ids = new ArrayList<>();
        while (!cursor.isAfterLast()) {

            // Rows are joined by newlines: events a and b become "a\nb", with no trailing
            // separator.
            if (!firstPass) {
                stringBuilder.append('\n');
            }

            firstPass = false;
            stringBuilder.append(cursor.getString(1));
            ids.add(cursor.getString(0));

            cursor.moveToNext();
        }

        cursor.close();
        closeDatabase();
        return new EventBatch(stringBuilder.toString(), ids.toArray(new String[ids.size()]));
    }

    /**
     * Delete the events with the given ids
     */
    public final synchronized void removeEvents(String[] ids) {
        this.ensureDatabase();
        // Each id is deleted by one reused statement; an id with no row deletes nothing.
        SQLiteStatement statement = this.database.compileStatement("delete from vessel_events where _id =?");
        for (String id : ids) {
            statement.bindString(1, id);
            statement.execute();
        }
        closeDatabase();
    }

    /**
     * Delete inapp Campaign
     */
    public final synchronized void deleteCampaign(String campaignId) {
        this.ensureDatabase();
        database.delete("mkto_inapp", "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();
    }

    /**
     * Hide inapp campaign
     */
    public final synchronized void hideCampaign(String campaignId) {
        this.ensureDatabase();
        ContentValues values = new ContentValues();
        // The value -1 marks a campaign hidden; resetSessionCampaigns skips -1, so hidden
        // campaigns stay off, while disabled ones (0) can be re-enabled.
        values.put("mkto_is_enable", -1);
        database.update("mkto_inapp", values, "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();
    }

    /**
     * Disable inapp campaign
     */
    public final synchronized void disableCampaign(String campaignId) {

        this.ensureDatabase();
        ContentValues values = new ContentValues();
        values.put("mkto_is_enable", 0);
        database.update("mkto_inapp", values, "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();
    }

    /**
     * Pause inapp campaign
     */
    public final synchronized void pauseCampaign(String campaignId) {
        this.ensureDatabase();
        ContentValues values = new ContentValues();
        // Paused rows are excluded by the fetch query, and nothing in this class sets the flag
        // back to 0.
        values.put("mkto_is_paused", 1);
        database.update("mkto_inapp", values, "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();
    }

    /**
     * Save the InAppMessage  in the database
     */
    public final synchronized void saveInAppMessage(String message, String campaignId,
                                                    String triggerEvent,
                                                    String startTime, String endDate, String freq) {
        // Every text value is quoted and escaped by sqlEscapeString before formatting. A new or
        // replacing row always starts enabled (1) and unpaused (0). Under SQLite's REPLACE, a
        // clash on campaignId deletes the old row and inserts a new one, which gets a new _id and
        // so becomes the newest for its trigger.
        String query =
                String.format(Locale.US, "INSERT OR REPLACE INTO mkto_inapp (inapp_msg, campaignId, " +
                                "mkto_inapp_start_at, mkto_inapp_trigger_event, mkto_is_enable, " +
                                "mkto_inapp_endtime, mkto_is_paused, mkto_inapp_frequency) VALUES (%s,%s,%s,%s,'%d',%s,'%d',%s);",
                        DatabaseUtils.sqlEscapeString(message),
                        DatabaseUtils.sqlEscapeString(String.valueOf(campaignId)),
                        DatabaseUtils.sqlEscapeString(String.valueOf(startTime)),
                        DatabaseUtils.sqlEscapeString(String.valueOf(triggerEvent)), 1,
                        DatabaseUtils.sqlEscapeString(String.valueOf(endDate)), 0,
                        DatabaseUtils.sqlEscapeString(String.valueOf(freq)));
        this.ensureDatabase();
        database.execSQL(query);
        closeDatabase();
    }

    /**
     * Re-enable the once-per-session campaigns that are not hidden
     */
    public final synchronized void resetSessionCampaigns() {
        this.ensureDatabase();
        ContentValues values = new ContentValues();
        values.put("mkto_is_enable", 1);
        // Only rows that are not hidden and whose frequency equals the enum name of
        // ONCE_PER_SESSION or ONCE_PER_SESSION_UNTIL_ACTION are set back to 1; campaigns with
        // other frequencies keep their current flag.
        database.update("mkto_inapp", values, "mkto_is_enable!= -1" +
                " AND (mkto_inapp_frequency= '"
                + InAppMessage.DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION.name() + "'" +
                " OR mkto_inapp_frequency= '"
                + InAppMessage.DisplayFrequency.ONCE_PER_SESSION.name() + "') ", new String[]{});
        closeDatabase();
    }


}
