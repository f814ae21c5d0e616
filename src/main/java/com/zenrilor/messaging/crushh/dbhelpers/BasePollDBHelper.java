package com.zenrilor.messaging.crushh.dbhelpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The polls database: polls waiting for an answer and the answers given to them, the user's poll
 * list, moderation results, chosen winners and follow-on conversations. Rows keyed by a poll id
 * (or a thread id) replace the earlier row with that key, so writing a poll again updates it.
 */
public class BasePollDBHelper extends SQLiteOpenHelper {
    protected static final String TAG = "PollsDBHelper";

    private static final String DATABASE_NAME = "polls.db";
    private static final int DATABASE_VERSION = 1;

    protected BasePollDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE polls_table (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, questions TEXT, "
                + "poll_title TEXT, poll_in_house_type TEXT, credits_per_response TEXT, "
                + "is_connect_mei_poll INTEGER DEFAULT 0, is_in_house_questionnaire INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE polls_answers_table (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, answers TEXT)");
        db.execSQL("CREATE TABLE poll_winners_table (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, winners TEXT)");
        db.execSQL("CREATE TABLE polls_moderation_results (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, poll_title TEXT, "
                + "poll_moderation_status TEXT, poll_winner_selected INTEGER DEFAULT 0, poll_bid_type TEXT, "
                + "poll_moderation_rejected_reason TEXT)");
        db.execSQL("CREATE TABLE polls_to_moderate_table (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, poll_title TEXT, questions TEXT)");
        db.execSQL("CREATE TABLE poll_list_table (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, poll_title TEXT, "
                + "poll_description TEXT, poll_campaign_type TEXT, poll_closed_date TEXT, poll_approved_date TEXT, "
                + "poll_rejected_date TEXT, poll_created_time TEXT, poll_opened_time TEXT, poll_participant_type TEXT, "
                + "poll_status TEXT, is_connect_mei_poll INTEGER DEFAULT 0, poll_is_sms INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE follow_conversation_table (thread_id TEXT PRIMARY KEY ON CONFLICT REPLACE, "
                + "creator_or_recipient TEXT, recipient_user_id TEXT, creator_user_id TEXT, recipient_nickname TEXT, "
                + "follow_on_discussion_status TEXT, follow_recipient_number TEXT, follow_conversation_title TEXT, "
                + "poll_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{"polls_table", "polls_answers_table", "poll_winners_table",
                "polls_moderation_results", "polls_to_moderate_table", "poll_list_table", "follow_conversation_table"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** The open database; it is opened again after a close. */
    protected SQLiteDatabase getDB() {
        return getWritableDatabase();
    }
}
