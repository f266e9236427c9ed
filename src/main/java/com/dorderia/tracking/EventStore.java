/*
 * Keeps queued events and in-app message definitions in a local SQLite database with two tables.
 * Events are appended one row at a time, trimmed back toward 500 rows, read out together as an
 * EventBatch and deleted by id after a successful upload. In-app rows carry enable, pause,
 * time-window and frequency fields that the query and update methods read and change by campaign
 * id. Each public data method opens the database, works and closes it again while holding the
 * store's monitor.
 */
package com.dorderia.tracking;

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

import dorderia.utils.DorderiaUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventStore {
    /**
     * One store and one helper per process; the helper is built from the application context.
     */
    private static EventStore instance;
    private static DatabaseHelper helperInstance;

    private Context context;
    /**
     * Open handle, or null after closeDatabase; each operation reopens it through openDatabase.
     */
    private SQLiteDatabase database;
    private DatabaseHelper helper;
    /**
     * Position 0 is the row id and 1 the event text; getPendingEvents and trimTable read by these
     * positions.
     */
    private String[] columns = { EVENT_ID_COLUMN, EVENTS_COLUMN };

    private static final String EXACTTARGET_TABLE = "vessel_events";
    private static final String INAPPMESSAGES = "mkto_inapp";
    private static final String EVENTS_COLUMN = "event";
    /**
     * The spaces around _id go into the SQL as they are; SQLite ignores them in column lists and
     * WHERE clauses.
     */
    private static final String EVENT_ID_COLUMN = " _id ";
    private static final int MAX_LOCAL_EVENTS = 500;

    static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "dorderia";
        private static final int DATABASE_VERSION = 2;
        /**
         * Has no IF NOT EXISTS; it only runs from onCreate, on a new database or after onUpgrade
         * dropped the table.
         */
        private static final String CREATE_EVENTS_TABLE = "create table vessel_events"
                + "( _id INTEGER PRIMARY KEY, event TEXT NOT NULL);";
        /**
         * campaignId is unique, so INSERT OR REPLACE swaps out an existing row for the same
         * campaign; the update methods write 1, 0 or -1 to mkto_is_enable.
         */
        private static final String CREATE_INAPP_MESSAGES = "CREATE TABLE IF NOT EXISTS "
                + INAPPMESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, inapp_msg TEXT NOT NULL, campaignId TEXT NOT NULL unique, mkto_inapp_start_at TEXT NOT NULL, mkto_inapp_endtime TEXT NOT NULL, mkto_inapp_trigger_event TEXT NOT NULL, mkto_is_enable INTEGER NOT NULL, mkto_is_paused INTEGER NOT NULL, mkto_inapp_frequency TEXT NOT NULL);";

        public static synchronized DatabaseHelper getInstance(final Context context) {
            if (helperInstance == null) {
                helperInstance = new DatabaseHelper(context.getApplicationContext());
            }
            return helperInstance;
        }

        DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_EVENTS_TABLE);
            db.execSQL(CREATE_INAPP_MESSAGES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables and recreates them, discarding queued events
            // and stored messages.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + EXACTTARGET_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + INAPPMESSAGES);
                onCreate(db);
            }
        }
    }

    EventStore(final Context context) {
        this.context = context;
        this.helper = DatabaseHelper.getInstance(context);
    }

    public synchronized static EventStore getInstance(final Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }
        return instance;
    }

    void openDatabase() {
        synchronized (EventStore.this) {
            if (helper == null)
                return;

            if (null == database || !database.isOpen()) {
                database = helper.getWritableDatabase();
            }
        }
    }

    /**
     * Closes the helper as well as the handle and nulls the field, so the next openDatabase gets a
     * fresh writable handle.
     */
    void closeDatabase() {
        synchronized (EventStore.this) {
            if (helper != null) {
                helper.close();
            }

            if (database != null && database.isOpen()) {
                database.close();
                database = null;
            }
        }
    }

    /**
     * Empty or null text is ignored; the insert and the trim share one handle before it is closed.
     */
    public void addEvent(final String event) {
        synchronized (EventStore.this) {
            if (TextUtils.isEmpty(event)) {
                return;
            }
            openDatabase();
            if (database != null) {
                final ContentValues eventValues = new ContentValues();
                eventValues.put(EVENTS_COLUMN, event);
                database.insert(EXACTTARGET_TABLE, null, eventValues);
                trimTable(database, EXACTTARGET_TABLE);
            }
            closeDatabase();
        }
    }

    /**
     * The deletes run in one transaction. A row that is not valid JSON is kept. Any other exception
     * is logged and the transaction ends without being marked successful, so deletions made so far
     * are rolled back.
     */
    private void trimTable(final SQLiteDatabase db, final String tableName) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                db.beginTransaction();
                cursor = db.query(tableName, new String[]{EVENT_ID_COLUMN, EVENTS_COLUMN}, null, null, null, null,
                        null);
                // Nothing is deleted until the table holds more than 500 rows; count starts at the
                // full row count and falls only when a row is deleted.
                if (cursor.getCount() > MAX_LOCAL_EVENTS) {
                    cursor.moveToFirst();
                    int count = cursor.getCount();
                    SQLiteStatement sqLiteStatement = db.compileStatement("DELETE from " + tableName
                            + " where " + EVENT_ID_COLUMN + "= ?");
                    // Delete the oldest events, but keep user, push and init events
                    while (count > MAX_LOCAL_EVENTS && !cursor.isAfterLast()) {
                        final String json = cursor.getString(1);
                        String eventType;
                        try {
                            eventType = new JSONObject(json).optString("event_type", "");
                        } catch (JSONException e) {
                            // A row that is not valid JSON is kept, as one without an event_type is.
                            eventType = "";
                        }
                        // Only rows with a non-empty event_type other than push, init or user go.
                        // Example: 503 rows, first a push and then three checkpoints: the push
                        // stays, the three go and the loop stops at 500. If too few rows are
                        // deletable, the walk ends at the last row with the table still above 500.
                        if (!TextUtils.isEmpty(eventType) &&
                                !eventType
                                        .equalsIgnoreCase("push") && !eventType.equalsIgnoreCase("init") && !eventType
                                .equalsIgnoreCase("user")) {
                            sqLiteStatement.bindLong(1, cursor.getLong(0));
                            sqLiteStatement.execute();
                            --count;
                        }
                        cursor.moveToNext();
                    }

                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DorderiaUtils.logError("Failed to close & save all session");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }
    /**
     * Returns the newest (highest _id) enabled, unpaused message for this trigger whose start/end
     * window contains now. Times are stored as epoch milliseconds in text, hence the /1000 before
     * 'unixepoch'. Returns null when nothing matches, on any error, or when no handle is held on
     * return from openDatabase. The database is always closed before returning.
     */
    public synchronized InAppMessage getInAppMessage(final String eventName) {
        InAppMessage inAppMessage = null;
        Cursor cs = null;
        try {

            openDatabase();
            if (null == database) {
                return null;
            }
            // eventName is bound as a parameter; both time checks compare whole seconds with
            // SQLite's current UTC time.
            cs = database.rawQuery("select * from " + INAPPMESSAGES + " where mkto_is_enable == 1 AND mkto_is_paused == 0 AND mkto_inapp_trigger_event ==?" +
                    " AND datetime(mkto_inapp_endtime /1000,'unixepoch') > datetime('now') " +
                    " AND datetime(mkto_inapp_start_at /1000,'unixepoch') < datetime('now') ORDER BY _id DESC LIMIT 1", new String[]{eventName});
            if (cs != null && cs.getCount() > 0) {
                cs.moveToFirst();
                int index = cs.getColumnIndex("inapp_msg");
                JSONObject jsonObject = new JSONObject(cs.getString(index));
                inAppMessage = new InAppMessage(jsonObject,context);
                cs.close();
            }
        } catch (Exception e) {
            DorderiaUtils.logError("Failed to fetch the InAppMessage for event " + eventName + " " + e.toString());
        } finally {
            if (cs != null) {
                cs.close();
            }
            closeDatabase();
        }
        return inAppMessage;
    }
    /**
     * For each distinct trigger event name, asks getInAppMessage for the current message and keeps
     * it, keyed by name, only when isValid is true; that nested synchronized call reuses the lock
     * already held.
     */
    public synchronized HashMap<String,InAppMessage> getAllInAppMessages () {

        HashMap<String,InAppMessage> triggerableInAppMessages = new HashMap<>();

        openDatabase();
        Cursor cs = database.rawQuery("select DISTINCT " + "mkto_inapp_trigger_event" + " from " + INAPPMESSAGES,new String[] {});

        if (null != cs) {
            cs.moveToFirst();
            while(!cs.isAfterLast()) {
                String eventName = cs.getString(cs.getColumnIndex("mkto_inapp_trigger_event"));
                InAppMessage inAppMessage =  getInAppMessage(eventName);
                if(null != inAppMessage && inAppMessage.isValid()) {
                    triggerableInAppMessages.put(eventName, inAppMessage);
                }
                cs.moveToNext();
            }
            cs.close();
        }

        closeDatabase();

        return triggerableInAppMessages;
    }

    /**
     * Reads every event row in table order with no limit. Example: rows (7, A) and (9, B) give
     * data A, newline, B and ids 7 and 9; an empty table gives empty data and no ids, which
     * sendPendingData treats as nothing to send.
     */
    public synchronized EventBatch getPendingEvents() {
        openDatabase();
        if (database == null) {
            closeDatabase();
            return null;
        }

        final StringBuilder events = new StringBuilder();
        final Cursor cursor = database.query(this.EXACTTARGET_TABLE, this.columns, null,
                null, null, null, null);
        cursor.moveToFirst();
        boolean first = true;

        final List<String> eventIds = new ArrayList<String>();
        while (!cursor.isAfterLast()) {
            if (!first)
                events.append('\n');
            events.append(cursor.getString(1));
            eventIds.add(cursor.getString(0));
            first = false;
            cursor.moveToNext();
        }
        cursor.close();
        closeDatabase();

        return new EventBatch(events.toString(), eventIds.toArray(new String[eventIds.size()]));
    }

    /**
     * One compiled delete runs once per id, bound as the text getPendingEvents produced; an empty
     * array deletes nothing.
     */
    public synchronized void removeEvents(final String[] eventIds) {
        openDatabase();

        final SQLiteStatement statement = database.compileStatement("delete from " + EXACTTARGET_TABLE
                + " where _id =?");

        for (String id : eventIds) {
            statement.bindString(1, id);
            statement.execute();
        }
        closeDatabase();
    }

    public synchronized void deleteInAppMessage(String campaignId) {
        openDatabase();
        database.delete(INAPPMESSAGES, "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();
    }

    /**
     * resetSessionInAppMessages leaves -1 alone, so the message stays off until its row is saved
     * again; getInAppMessage only selects 1.
     */
    public synchronized void setInAppMessageDisabled(String campaignId) {
        openDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("mkto_is_enable", -1);
        database.update(INAPPMESSAGES, contentValue, "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();
    }

    /**
     * 0 keeps the message out of selection until resetSessionInAppMessages sets it back to 1,
     * which happens only for the once-per-session frequencies.
     */
    public synchronized void setInAppMessageInactive(String campaignId) {
        openDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("mkto_is_enable", 0);
        database.update(INAPPMESSAGES, contentValue, "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();
    }

    /**
     * getInAppMessage requires 0 here, and no method of this store clears the pause short of
     * saving the row again.
     */
    public synchronized void pauseInAppMessage(String campaignId) {
        openDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("mkto_is_paused", 1);
        database.update(INAPPMESSAGES, contentValue, "campaignId=?", new String[]{String.valueOf(campaignId)});
        closeDatabase();

    }

    /**
     * Wrapped text values are quoted with sqlEscapeString, a null String becoming the text null,
     * and the two ints are written as quoted digits under Locale.US. The REPLACE gives the row a
     * new, higher _id, making it the newest for getInAppMessage's ordering.
     */
    public synchronized void saveInAppMessage(String json, String campaignId, String eventName,
                                              String startTime, String endTime, int enable, int isPaused, String frequency) {

        String sql = String.format(Locale.US, "INSERT OR REPLACE INTO " + INAPPMESSAGES + " (inapp_msg, campaignId," +
                " mkto_inapp_start_at, mkto_inapp_trigger_event, mkto_is_enable," +
                " mkto_inapp_endtime, mkto_is_paused, mkto_inapp_frequency) VALUES (%s,%s,%s,%s,'%d',%s,'%d',%s);", DatabaseUtils
                .sqlEscapeString(json), DatabaseUtils.sqlEscapeString(String.valueOf(campaignId)),
                DatabaseUtils.sqlEscapeString(String.valueOf(startTime)),
                DatabaseUtils.sqlEscapeString(String.valueOf(eventName)), enable,
                DatabaseUtils.sqlEscapeString(String.valueOf(endTime)), isPaused,
                DatabaseUtils.sqlEscapeString(String.valueOf(frequency)));

        openDatabase();
        database.execSQL(sql);
        closeDatabase();
    }

    /**
     * Sets to 1 every row with either once-per-session frequency unless it holds -1, so inactive
     * rows become selectable again.
     */
    public void resetSessionInAppMessages() {
        synchronized (EventStore.this) {
            openDatabase();
            ContentValues contentValue = new ContentValues();
            contentValue.put("mkto_is_enable", 1);
            database.update(INAPPMESSAGES, contentValue, "mkto_is_enable!= -1 AND (mkto_inapp_frequency= '"+
                    InAppMessage.DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION.name()+"' OR " +
                    "mkto_inapp_frequency"+"= '"+ InAppMessage.DisplayFrequency.ONCE_PER_SESSION.name()+"') ", new String[]{});
            closeDatabase();
        }
    }
}
