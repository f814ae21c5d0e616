package com.zenrilor.messaging.crushh.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.crushh.models.MeiMessage;

import java.util.ArrayList;

/**
 * Stores the Mei messages (alerts) the server sent for the user and for each contact, keyed by the
 * contact id they came with (a national number or its hash). A message with status "display_now",
 * or "display_delayed" whose display time has passed, is eligible to be shown; a message whose
 * status is "delete" removes the stored one.
 */
public class MeiMessagesDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mei_messages.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "mei_messages";
    private static final String STATUS_DELAYED = "display_delayed";
    private static final String STATUS_DELETE = "delete";
    private static MeiMessagesDBHelper mHelper;
    private final Gson gson = new Gson();

    private final Context context;

    private MeiMessagesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** The running application's store; one left from an earlier application object holds a stale file. */
    public static synchronized MeiMessagesDBHelper getInstance(Context context) {
        if (mHelper == null || (mHelper.context != context.getApplicationContext()
                && context.getApplicationContext() == MessagingApp.application)) {
            mHelper = new MeiMessagesDBHelper(context.getApplicationContext());
        }
        return mHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, contact_id TEXT, "
                + "status TEXT, display_timestamp INTEGER, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void add(String contactId, MeiMessage meiMessage) {
        if (STATUS_DELETE.equals(meiMessage.getStatus())) {
            remove(contactId, meiMessage.getMeiMessageId());
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", meiMessage.getMeiMessageId());
        values.put("contact_id", contactId);
        values.put("status", meiMessage.getStatus());
        values.put("display_timestamp", meiMessage.getDisplayTimestamp());
        values.put("message", gson.toJson(meiMessage));
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void remove(String contactId, int meiMessageId) {
        getWritableDatabase().delete(TABLE, "contact_id = ? AND id = ?",
                new String[]{String.valueOf(contactId), String.valueOf(meiMessageId)});
    }

    public void remove(int meiMessageId) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(meiMessageId)});
    }

    public void deleteAllData() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    private ArrayList<MeiMessage> query(String selection, String[] args, String limit) {
        ArrayList<MeiMessage> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"message"}, selection, args,
                null, null, "display_timestamp, id", limit)) {
            while (c.moveToNext()) {
                list.add(gson.fromJson(c.getString(0), MeiMessage.class));
            }
        }
        return list;
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    public ArrayList<MeiMessage> getAllMeiMessagesArrayList() {
        return query(null, null, null);
    }

    /** The contact's messages that may be shown now. */
    public ArrayList<MeiMessage> getEligibleMeiMessagesArrayList(String contactId) {
        return query("contact_id = ? AND (status IS NOT ? OR display_timestamp <= ?)",
                new String[]{String.valueOf(contactId), STATUS_DELAYED, now()}, null);
    }

    /** The eligible messages and, after them, the next delayed one, if any. */
    public ArrayList<MeiMessage> getOneDelayedMeiMessagesArrayList(String contactId) {
        ArrayList<MeiMessage> list = getEligibleMeiMessagesArrayList(contactId);
        list.addAll(query("contact_id = ? AND status = ? AND display_timestamp > ?",
                new String[]{String.valueOf(contactId), STATUS_DELAYED, now()}, "1"));
        return list;
    }

    /** The messages waiting for the contact of that number. */
    public static ArrayList<MeiMessage> getUnreadMeiMessages(String number, Context context) {
        return getInstance(context).getEligibleMeiMessagesArrayList(number);
    }

    /** Stores the messages of a JSON array as the server sends them ("delete" ones are removed). */
    public void generateToTestMeiMessage(String contactId, String jsonArray) {
        ArrayList<MeiMessage> messages = gson.fromJson(jsonArray, new TypeToken<ArrayList<MeiMessage>>() {}.getType());
        for (MeiMessage m : messages) add(contactId, m);
    }

    public void setDeleteTestMeiMessage(String contactId, String jsonArray) {
        generateToTestMeiMessage(contactId, jsonArray);
    }
}
