/*
 * Keeps analytics event strings and in-app message campaigns in a local SQLite database, reached
 * through a process-wide singleton manager. Data methods call open() first and close() last, so no
 * connection is held between calls, and they synchronize on the manager so these cycles do not
 * interleave. Events are appended by saveEvent or saveEvents and trimmed by checkThreshold.
 * getAllEvents reads them back as one newline-joined EventBatch carrying their ids, and
 * clearEvents removes them by id. In-app rows are upserted by campaign id, and their enable and
 * pause flags and start and end times decide which message each trigger event yields.
 */
package com.dorderia.ab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.tracking.EventBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dorderia.utils.MktoUtils;

import org.json.JSONObject;

public final class MktoDataManager {
    private SQLiteDatabase database;
    private MktoDBHelper dbHelper;
    private Context context;
    /**
     * Holds the helper singleton in the outer class, so every manager instance shares one
     * MktoDBHelper.
     */
    private static MktoDBHelper sInstance = null;
    private static MktoDataManager sManagerInstance = null;

    /**
     * Creates the events table and the in-app table; any version change drops both tables, losing
     * all stored events and campaigns.
     */
    static class MktoDBHelper extends SQLiteOpenHelper {
        public static synchronized MktoDBHelper getInstance(Context ctx) {
            if (sInstance == null) {
                // Stores the application context, so the static field does not keep the caller's
                // own context alive.
                sInstance = new MktoDBHelper(ctx.getApplicationContext());
            }
            return sInstance;
        }

        private static final String DORDERIA_DB = "dorderia";
        /**
         * The padding spaces let this be concatenated straight into SQL text, as in
         * EVENT_TABLE_CREATE, without extra separators.
         */
        private static final String COLUMN_ID = " _id ";
        private static final int DATABASE_VERSION = 2;
        // Event
        private static final String EVENT_TABLE = "vessel_events";
        private static final String EVENT_TEXT_COLUMN = "event";
        /**
         * Row count above which checkThreshold starts deleting deletable events.
         */
        private static final int EVENT_THRESHOLD = 500;

        private static final String EVENT_TABLE_CREATE =
                "create table " + EVENT_TABLE + "(" +
                        COLUMN_ID + "INTEGER PRIMARY KEY, " +
                        EVENT_TEXT_COLUMN + " TEXT NOT NULL" +
                        ");";
        // Inapp
        private static final String INAPP_MESSAGE_TABLE = "mkto_inapp";
        private static final String CAMPAIGN_ID_INAPP_MESSAGE = "campaignId";
        private static final String INAPP_MESSAGE = "inapp_msg";
        private static final String START_TIME = "mkto_inapp_start_at";
        private static final String END_TIME = "mkto_inapp_endtime";
        private static final String TRIGGER_EVENT = "mkto_inapp_trigger_event";
        private static final String IS_ENABLE = "mkto_is_enable";
        private static final String IS_PAUSED = "mkto_is_paused";
        private static final String FREQUENCY = "mkto_inapp_frequency";
        /**
         * campaignId is unique, which makes saveInAppMessage's INSERT OR REPLACE overwrite an
         * existing campaign's row. Start and end times are text holding epoch milliseconds.
         * mkto_is_enable takes 1 (enabled), 0 (disabled) or -1 (permanently disabled).
         */
        private static final String MKTO_INAPP_TABLE_CREATE =
                "CREATE TABLE IF NOT EXISTS "+ INAPP_MESSAGE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        INAPP_MESSAGE + " TEXT NOT NULL, " +
                        CAMPAIGN_ID_INAPP_MESSAGE + " TEXT NOT NULL unique, " +
                        START_TIME + " TEXT NOT NULL, " +
                        END_TIME + " TEXT NOT NULL, " +
                        TRIGGER_EVENT + " TEXT NOT NULL, " +
                        IS_ENABLE + " INTEGER NOT NULL, " +
                        IS_PAUSED + " INTEGER NOT NULL, " +
                        FREQUENCY + " TEXT NOT NULL);";

        MktoDBHelper(Context context) {
            super(context, DORDERIA_DB, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(EVENT_TABLE_CREATE);
            database.execSQL(MKTO_INAPP_TABLE_CREATE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + INAPP_MESSAGE_TABLE);
                onCreate(db);
            }
        }
    }

    /**
     * Column order matters: getAllEvents reads index 0 as the id and index 1 as the event text.
     */
    private String[] allEventColumns = {MktoDBHelper.COLUMN_ID, MktoDBHelper.EVENT_TEXT_COLUMN};

    public static synchronized MktoDataManager getSharedInstance(Context context) {
        if (sManagerInstance == null) {
            sManagerInstance = new MktoDataManager(context);
        }
        return sManagerInstance;
    }

    MktoDataManager(Context context) {
        this.context = context;
        dbHelper = MktoDBHelper.getInstance(context);
    }

    void open()  {
        synchronized(this) {
            // Reuses a live connection and fetches a writable one only when none is held or it was
            // closed; that fetch may run onCreate or onUpgrade.
            if (dbHelper != null && (database == null || !database.isOpen())) {
                database = dbHelper.getWritableDatabase();
            }
        }
    }

    void close() {
        synchronized(this) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            // Nulling the field makes the next open() fetch a fresh connection.
            if (database != null && database.isOpen()) {
                database.close();
                database = null;
            }
        }
    }

    /*
    Clears the stored events.
     */
    public synchronized void cleanup() {
        open();
        if (database != null) {
            database.delete(MktoDBHelper.EVENT_TABLE, null, null);
        }
        close();
    }

    public void saveEvent(String event) {
        synchronized(this) {
            // Null or empty events are dropped without opening the database.
            if (TextUtils.isEmpty(event)) {
                return;
            }
            open();
            if (database != null) {
                ContentValues values = new ContentValues();
                values.put(MktoDBHelper.EVENT_TEXT_COLUMN, event);
                database.insert(MktoDBHelper.EVENT_TABLE, null, values);
                // Trimming after each single insert keeps the table from growing far past
                // EVENT_THRESHOLD.
                checkThreshold(database, MktoDBHelper.EVENT_TABLE);
            }
            close();
        }
    }

    // Deletes the oldest events above the threshold, keeping push, init and user events.
    private void checkThreshold(SQLiteDatabase database, String eventTable){
        synchronized(this) {
            Cursor cursor = null;
            try {
                // All deletions share one transaction, so any exception rolls back every deletion
                // made in this pass.
                database.beginTransaction();
                cursor = database.query(eventTable, new String[]{MktoDBHelper.COLUMN_ID, MktoDBHelper.EVENT_TEXT_COLUMN}, null,
                        null, null, null, null);
                // Example: with 503 rows, totalCount starts at 503 and the loop deletes the first
                // three deletable rows it meets, stopping at 500.
                if (cursor.getCount() > MktoDBHelper.EVENT_THRESHOLD) {
                    cursor.moveToFirst();
                    int totalCount = cursor.getCount();
                    String query = new StringBuilder().append("DELETE from ")
                            .append(eventTable).append(" where ")
                            .append(MktoDBHelper.COLUMN_ID)
                            .append("= ?").toString();

                    SQLiteStatement deleteStmt = database.compileStatement(query);
                    // Also stops when the cursor runs out, so if too many rows are protected the
                    // table stays above the threshold.
                    while (totalCount > MktoDBHelper.EVENT_THRESHOLD && !cursor.isAfterLast()) {
                        String event = cursor.getString(1);
                        // A row whose text is not valid JSON throws here, ending the pass with
                        // nothing deleted.
                        JSONObject event_json = new JSONObject(event);
                        String event_type = event_json.optString("event_type", "");
                        // Rows with a missing or empty event_type are kept, as are push, init and
                        // user events in any letter case.
                        if (!TextUtils.isEmpty(event_type) && !event_type.equalsIgnoreCase("push") &&
                                !event_type.equalsIgnoreCase("init") && !event_type.equalsIgnoreCase("user")) {
                            deleteStmt.bindLong(1, cursor.getLong(0));
                            deleteStmt.execute();
                            totalCount--;
                        }
                        cursor.moveToNext();
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                MktoUtils.writeError("Failed to close & save all session");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Ending without setTransactionSuccessful rolls the transaction back.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    public synchronized void saveEvents(List<String> events) {
        try {
            if (events == null || events.size() == 0) {
                return;
            }
            open();
            // NULL for the first column lets SQLite assign the next _id; values fill _id then
            // event, in table order.
            String query = "insert into " + MktoDBHelper.EVENT_TABLE + " values" + "(NULL, ?);";
            SQLiteStatement insertStatement = database.compileStatement(query);
            try {
                // The whole list goes in one transaction: if any insert fails, for example a null
                // element that bindString rejects, no event from this list is kept.
                database.beginTransaction();
                for (String event : events) {
                    insertStatement.bindString(1, event);
                    insertStatement.executeInsert();
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                MktoUtils.writeError("Failed to close & save all session");
            } finally {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
            // The threshold is checked once after the batch rather than once per event.
            checkThreshold(database, MktoDBHelper.EVENT_TABLE);
            close();
        } catch (Exception ex) {
            MktoUtils.writeError("Failed to save events in db");
        }
    }

    public synchronized InAppMessage getAllTriggerbleInAppMessagesForEvent(String event) {
        InAppMessage inAppMessage = null;
        Cursor cursor = null;
        try {
            open();
            // Returns null when the database could not be opened, as in getAllEvents.
            if (database == null) {
                return null;
            }
            // Matches only rows with enable exactly 1 and pause 0 whose trigger equals the event
            // and whose current time lies strictly between start and end. Stored milliseconds are
            // divided by 1000 for 'unixepoch'; for example, 5000 becomes 5 seconds after the
            // epoch.
            String query = "select * from mkto_inapp where mkto_is_enable == " + 1 + " AND mkto_is_paused == " + 0 + " AND mkto_inapp_trigger_event ==? AND datetime(mkto_inapp_endtime /1000,'unixepoch') > datetime('now') "
                    + " AND datetime(mkto_inapp_start_at /1000,'unixepoch') < datetime('now') ORDER BY _id DESC LIMIT 1";
            cursor = database.rawQuery(query, new String[]{event});
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int inAppIndex = cursor.getColumnIndex(MktoDBHelper.INAPP_MESSAGE);

                JSONObject inAppMessageObject = new JSONObject(cursor.getString(inAppIndex));
                // If parsing or construction throws, the catch logs and null is returned.
                inAppMessage = new InAppMessage(inAppMessageObject, context);
                cursor.close();
            }
        } catch (Exception e) {
            MktoUtils.writeError("Failed to fetch the InAppMessage for event " + event + " " + e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            close();
        }
        return inAppMessage;
    }

    public synchronized HashMap<String, InAppMessage> getAllTriggerbleInAppMessages() {
        // One candidate per distinct trigger event; each is resolved through
        // getAllTriggerbleInAppMessagesForEvent.
        String query = "select DISTINCT mkto_inapp_trigger_event from mkto_inapp";
        HashMap<String, InAppMessage> inAppMessages = new HashMap<>();
        open();
        Cursor cursor = database.rawQuery(query, new String[]{});
        if (null != cursor) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String event = cursor.getString(cursor.getColumnIndex("mkto_inapp_trigger_event"));
                InAppMessage inAppMessage = getAllTriggerbleInAppMessagesForEvent(event);
                // An event gets an entry only when a live message exists and its assets are
                // available, so the map may be smaller than the set of trigger events.
                if (null != inAppMessage && inAppMessage.isAssetsAvailable()) {
                    inAppMessages.put(event, inAppMessage);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        close();
        return inAppMessages;
    }

    public synchronized EventBatch getAllEvents() {
        open();
        if (database == null) {
            close();
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Cursor cursor = database.query(MktoDBHelper.EVENT_TABLE, allEventColumns, null, null, null, null, null);
        cursor.moveToFirst();
        boolean first = true;
        List<String> ids = new ArrayList<>();
        // Example: rows (1,"a") and (2,"b") yield text "a\nb" with ids {"1","2"}, in the same
        // order. An empty table yields empty text and no ids.
        while (!cursor.isAfterLast()) {
            if (!first) {
                sb.append('\n');
            }
            sb.append(cursor.getString(1));
            ids.add(cursor.getString(0));
            first = false;
            cursor.moveToNext();
        }
        cursor.close();
        close();
        return new EventBatch(sb.toString(), ids.toArray(new String[ids.size()]));
    }

    public synchronized void clearEvents() {
        open();
        if (database != null) {
            database.delete(MktoDBHelper.EVENT_TABLE, null, null);
        }
        close();
    }

    public synchronized void clearEvents(String ids[]) {
        open();
        String event_delete = "delete from " + MktoDBHelper.EVENT_TABLE + " where " + MktoDBHelper.COLUMN_ID + " =?";
        SQLiteStatement statement = database.compileStatement(event_delete);
        // Reuses one compiled statement per id; ids with no matching row delete nothing. Deletes
        // are not wrapped in a transaction.
        for (String id : ids) {
            statement.bindString(1, id);
            statement.execute();
        }
        close();
    }

    public synchronized void deleteInApp(String campaignId){
        open();
        // String.valueOf turns a null campaignId into the text "null", which matches only a row
        // saved under that text.
        database.delete(MktoDBHelper.INAPP_MESSAGE_TABLE, MktoDBHelper.CAMPAIGN_ID_INAPP_MESSAGE+"=?", new String[]{String.valueOf(campaignId)});
        close();
    }

    public synchronized void markInAppPermanentDisable(String campaignId) {
        open();
        ContentValues contentValues = new ContentValues();
        // -1 marks a campaign permanently off; updateAllInAppSession skips such rows, so nothing
        // in this class re-enables them except a fresh saveInAppMessage.
        contentValues.put(MktoDBHelper.IS_ENABLE, -1);
        database.update(MktoDBHelper.INAPP_MESSAGE_TABLE, contentValues, MktoDBHelper.CAMPAIGN_ID_INAPP_MESSAGE + "=?", new String[]{String.valueOf(campaignId)});
        close();
    }

    public synchronized void markInAppDisable(String campaignId) {
        open();
        ContentValues contentValues = new ContentValues();
        // 0 disables the campaign until updateAllInAppSession re-enables it, which happens only
        // for the two once-per-session frequencies.
        contentValues.put(MktoDBHelper.IS_ENABLE, 0);
        database.update(MktoDBHelper.INAPP_MESSAGE_TABLE, contentValues, MktoDBHelper.CAMPAIGN_ID_INAPP_MESSAGE + "=?", new String[]{String.valueOf(campaignId)});
        close();
    }

    public synchronized void pauseInApp(String campaignId) {
        open();
        ContentValues contentValues = new ContentValues();
        // Paused rows are excluded from the trigger query; only saving the campaign again can
        // clear this flag here.
        contentValues.put(MktoDBHelper.IS_PAUSED, 1);
        database.update(MktoDBHelper.INAPP_MESSAGE_TABLE, contentValues, MktoDBHelper.CAMPAIGN_ID_INAPP_MESSAGE + "=?", new String[]{String.valueOf(campaignId)});
        close();
    }

    public synchronized void saveInAppMessage(String message, String campaignId, String TriggerEvent, String startTime, String endTime, int enabled, int paused, String frequency) {
        String query = "INSERT OR REPLACE INTO mkto_inapp (inapp_msg, campaignId, mkto_inapp_start_at, mkto_inapp_trigger_event, mkto_is_enable, mkto_inapp_endtime, mkto_is_paused, mkto_inapp_frequency) " +
                        "VALUES (?,?,?,?,?,?,?,?);";
        // Null strings other than message become the text "null" and pass NOT NULL; a null message
        // makes the insert throw. enabled and paused are bound as integers.
        Object[] args = new Object[]{message,
                String.valueOf(campaignId), String.valueOf(startTime),
                String.valueOf(TriggerEvent), enabled, String.valueOf(endTime), paused, String.valueOf(frequency)};

        open();
        database.execSQL(query, args);
        close();

    }

    public synchronized void updateAllInAppSession() {
        open();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MktoDBHelper.IS_ENABLE, 1);
        // Sets enable to 1 for every row not marked -1 whose frequency is either once-per-session
        // enum name; other frequencies and the pause flag are left unchanged.
        database.update(MktoDBHelper.INAPP_MESSAGE_TABLE, contentValues, MktoDBHelper.IS_ENABLE +"!= -1 AND (" +
                MktoDBHelper.FREQUENCY + "= '" + InAppMessage.Frequency.ONCE_PER_SESSION_UNTIL_ACTION.name() + "' OR " +
                MktoDBHelper.FREQUENCY + "= '" + InAppMessage.Frequency.ONCE_PER_SESSION.name()+ "') ", new String[]{});
        close();
    }

}
