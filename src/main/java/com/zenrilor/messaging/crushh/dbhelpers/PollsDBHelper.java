/*
 * Stores poll data in SQLite tables reached through getDB from the base helper, with one shared
 * instance handed out by getInstance. Questions, answers and winners are each kept as a single
 * Gson JSON string per poll id. Adding them is a read-merge-write: the stored list is read, stored
 * entries matching an arriving one are dropped, and the merged list is written back through a
 * private synchronized insert method. Moderation results, discussion threads and poll list entries
 * are stored column by column, and their booleans come back from cursors as 1 or 0. Every reader
 * catches any exception, prints it, and returns an empty or partial list, a default poll or null.
 */
package com.zenrilor.messaging.crushh.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.crushh.models.Answers;
import com.zenrilor.messaging.crushh.models.Poll;
import com.zenrilor.messaging.crushh.models.PollModerateResults;
import com.zenrilor.messaging.crushh.models.Questions;
import com.zenrilor.poll.models.ChoicesItem;
import com.zenrilor.poll.models.PollDiscussionsItem;
import com.zenrilor.poll.models.PollItem;
import com.zenrilor.poll.models.PollItems;
import com.zenrilor.poll.models.RespondentsItem;
import com.zenrilor.poll.models.TextAnswersItem;
import com.zenrilor.poll.models.WinnersItem;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * This class provides polls database helper methods for polls, answers, winners, moderation results and discussion threads.
 * Adding a poll or answers merges them with what is already stored; an existing question or answer is replaced by the newly arrived one.
 */

public class PollsDBHelper extends BasePollDBHelper {
    /**
     * Shared instance returned by getInstance; it is built lazily and swapped only under the
     * condition tested there.
     */
    private static PollsDBHelper mHelper;

    /** The application the helper's database belongs to. */
    private final Context appContext;

    /**
     * Private so that instances come only from getInstance, which always passes an application
     * context here.
     */
    private PollsDBHelper(Context ctx) {
        super(ctx);
        appContext = ctx;
    }

    /**
     * Builds the helper on the first call, and on later calls when the swap condition holds;
     * otherwise it returns the existing instance unchanged. The stored context is ctx's
     * application context, which is the same kind of value the swap test compares against.
     */
    public static PollsDBHelper getInstance(Context ctx) {
        // a helper left from another application gives way to the running one's, and never back
        if (mHelper == null || (mHelper.appContext != ctx.getApplicationContext()
                && ctx.getApplicationContext() == MessagingApp.application)) {
            mHelper = new PollsDBHelper(ctx.getApplicationContext());
        }
        return mHelper;
    }

    /**
     * Writes one moderation result row, turning the numeric poll status into the text label that
     * getAllPollsModeratedArrayList later returns unchanged.
     */
    public void addPollModerationResults(long pollID, String pollTitle, long pollStatus, boolean poll_winner_selected, String poll_bid_type, String poll_moderation_rejected_reason) {

        // Only the codes 204, 205, 206 and 208 get a label; any other code is stored as an empty
        // string. For example, 205 becomes "Rejected" and 207 becomes "".
        String status = "";
        if (pollStatus == 204) {
            status = "Opened";
        } else if (pollStatus == 205) {
            status = "Rejected";
        } else if (pollStatus == 206) {
            status = "Closed";
        } else if (pollStatus == 208) {
            status = "OpenedSMS";
        }

        // The boolean is put as a Boolean, and SQLite keeps it as 1 or 0. That is why the reader
        // compares getInt with 1.
        ContentValues values = new ContentValues();
        values.put("id", pollID);
        values.put("poll_title", pollTitle);
        values.put("poll_moderation_status", status);
        values.put("poll_winner_selected", poll_winner_selected);
        values.put("poll_bid_type", poll_bid_type);
        values.put("poll_moderation_rejected_reason", poll_moderation_rejected_reason);

        SQLiteDatabase db = getDB();
        db.insert("polls_moderation_results", null, values);
    }

    /**
     * This method adds a new poll or if there is already an existing one, it updates on the arrived fields.
     *
     */
    public void add(Poll poll) {
        // An arriving poll with no questions is ignored entirely, so it can never overwrite a
        // stored poll.
        if (poll == null || poll.getQuestions().size() == 0) {
            return;
        }
        // getPoll never returns null and falls back to defaults, so the merge branch below always
        // runs. When no row exists, the stored question list is empty, and the arriving questions
        // pass through unchanged.
        Poll politem = getPoll(poll.getPollId());

        ArrayList<Questions> questions = poll.getQuestions();
        if (politem != null) {
            ArrayList<Questions> existingquestions = politem.getQuestions();
            ArrayList<Questions> questions_copy = new ArrayList<Questions>();
            // Collects each stored question whose id equals the id of an arriving one. These are
            // the entries the new data supersedes.
            for (Questions question : questions) {
                for (Questions existingquestion : existingquestions) {
                    if (question.getQuestionId() == existingquestion.getQuestionId()) {
                        questions_copy.add(existingquestion);
                    }
                }
            }
            // The merged list is the arriving questions first, followed by the stored ones that
            // were not matched. For example, arriving [q1', q3] with stored [q1, q2] becomes [q1',
            // q3, q2].
            questions.addAll(politem.getQuestions());
            questions.removeAll(questions_copy);
        }
        poll.setQuestions(questions);
        // The merged poll is written with the arriving poll's own title, type and flags, so those
        // fields always come from the new data.
        update(poll);
    }

    /**
     * A null item is ignored. Any other item is inserted as one row of follow_conversation_table.
     */
    public void add(PollDiscussionsItem pollDiscussionsItem) {
        if (pollDiscussionsItem == null) {
            return;
        }
        update(pollDiscussionsItem);
    }

    /**
     * Maps each discussion field to its column; getPollDiscussionItem and
     * getPollDiscussionItemByPollId read these same columns back.
     */
    private synchronized void update(PollDiscussionsItem pollDiscussionsItem) {
        ContentValues values = new ContentValues();
        values.put("thread_id", pollDiscussionsItem.getThreadId());
        values.put("creator_or_recipient", pollDiscussionsItem.getParticipationType());
        values.put("recipient_user_id", pollDiscussionsItem.getRecipientUserId());
        values.put("creator_user_id", pollDiscussionsItem.getCreatorUserId());
        values.put("follow_on_discussion_status", pollDiscussionsItem.getStatus());
        values.put("follow_recipient_number", pollDiscussionsItem.getFollowNumber());
        values.put("follow_conversation_title", pollDiscussionsItem.getTitle());
        values.put("poll_id", pollDiscussionsItem.getPollId());
        values.put("recipient_nickname", pollDiscussionsItem.getNickName());

        SQLiteDatabase db = getDB();
        db.insert("follow_conversation_table", null, values);
    }

    /**
     * Looks up a thread by matching the argument against the thread_id column, even though the
     * parameter is named poll_Id. Use getPollDiscussionItemByPollId to match on the poll_id
     * column.
     */
    public PollDiscussionsItem getPollDiscussionItem(long poll_Id) {
        PollDiscussionsItem item = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDB();
            String[] columns = {"thread_id", "creator_or_recipient", "recipient_user_id", "creator_user_id", "recipient_nickname", "follow_on_discussion_status", "follow_recipient_number", "follow_conversation_title", "poll_id", "recipient_nickname"};
            String where = "thread_id=?";
            String whereArgs[] = {String.valueOf(poll_Id)};
            cursor = db.query("follow_conversation_table", columns, where, whereArgs, null, null, null);
            // Only the first matching row is read. When nothing matches, item stays null and null
            // is returned.
            if (cursor != null && cursor.moveToFirst()) {
                String thread_id = cursor.getString(cursor.getColumnIndex("thread_id"));
                String creator_recipient = cursor.getString(cursor.getColumnIndex("creator_or_recipient"));
                String recipient_userid = cursor.getString(cursor.getColumnIndex("recipient_user_id"));
                String creator_userid = cursor.getString(cursor.getColumnIndex("creator_user_id"));
                String follow_status = cursor.getString(cursor.getColumnIndex("follow_on_discussion_status"));
                String follow_recipient_number = cursor.getString(cursor.getColumnIndex("follow_recipient_number"));
                String follow_conversation_tite = cursor.getString(cursor.getColumnIndex("follow_conversation_title"));
                String poll_id = cursor.getString(cursor.getColumnIndex("poll_id"));
                String recipient_nickname = cursor.getString(cursor.getColumnIndex("recipient_nickname"));

                item = new PollDiscussionsItem();
                item.setThreadId(thread_id);
                item.setParticipationType(creator_recipient);
                item.setRecipientUserId(recipient_userid);
                item.setCreatorUserId(creator_userid);
                item.setStatus(follow_status);
                item.setFollowNumber(follow_recipient_number);
                item.setTitle(follow_conversation_tite);
                // poll_id is read as text and parsed. A null or non-numeric value throws, and the
                // catch below turns that into a null result.
                item.setPollId(Integer.parseInt(poll_id));
                item.setNickName(recipient_nickname);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure returns null, the same as finding no row. The finally block still closes
            // the cursor before returning.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Same mapping as getPollDiscussionItem, but the row is selected by its poll_id column. The
     * first match wins if several rows share a poll id.
     */
    public PollDiscussionsItem getPollDiscussionItemByPollId(long poll_Id) {
        PollDiscussionsItem item = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDB();
            String[] columns = {"thread_id", "creator_or_recipient", "recipient_user_id", "creator_user_id", "recipient_nickname", "follow_on_discussion_status", "follow_recipient_number", "follow_conversation_title", "poll_id", "recipient_nickname"};
            String where = "poll_id=?";
            String whereArgs[] = {String.valueOf(poll_Id)};
            cursor = db.query("follow_conversation_table", columns, where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String thread_id = cursor.getString(cursor.getColumnIndex("thread_id"));
                String creator_recipient = cursor.getString(cursor.getColumnIndex("creator_or_recipient"));
                String recipient_userid = cursor.getString(cursor.getColumnIndex("recipient_user_id"));
                String creator_userid = cursor.getString(cursor.getColumnIndex("creator_user_id"));
                String follow_status = cursor.getString(cursor.getColumnIndex("follow_on_discussion_status"));
                String follow_recipient_number = cursor.getString(cursor.getColumnIndex("follow_recipient_number"));
                String follow_conversation_tite = cursor.getString(cursor.getColumnIndex("follow_conversation_title"));
                String poll_id = cursor.getString(cursor.getColumnIndex("poll_id"));
                String recipient_nickname = cursor.getString(cursor.getColumnIndex("recipient_nickname"));

                item = new PollDiscussionsItem();
                item.setThreadId(thread_id);
                item.setParticipationType(creator_recipient);
                item.setRecipientUserId(recipient_userid);
                item.setCreatorUserId(creator_userid);
                item.setStatus(follow_status);
                item.setFollowNumber(follow_recipient_number);
                item.setTitle(follow_conversation_tite);
                item.setPollId(Integer.parseInt(poll_id));
                item.setNickName(recipient_nickname);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * This method adds a new answer or if there is already an existing one, it updates on the arrived fields.
     *
     */
    public void add(long pollId, Answers answer) {
        // Wraps the single answer in a list so that it goes through the same merge as a batch.
        ArrayList<Answers> answers = new ArrayList<Answers>();
        answers.add(answer);
        addAnswers(pollId, answers);
    }

    /**
     * This method adds a new answer or if there is already an existing one, it updates on the arrived fields.
     *
     */
    public void addAnswers(long pollId, ArrayList<Answers> answers) {
        // A null or empty batch leaves the stored answers untouched.
        if (answers == null || answers.size() == 0) {
            return;
        }
        // getAnswers returns an empty list when the poll has no stored answers. In that case
        // nothing matches, and only the arriving answers are written.
        ArrayList<Answers> existingAnswers = getAnswers(pollId);
        if (existingAnswers != null) {
            ArrayList<Answers> answers_copy = new ArrayList<Answers>();
            // Answers are matched only by question id, so at most one answer per question survives
            // from the stored side. An arriving answer for question 4 drops every stored answer
            // for question 4.
            for (Answers answer : answers) {
                for (Answers existingAnswer : existingAnswers) {
                    if (answer.getQuestionId() == existingAnswer.getQuestionId()) {
                        answers_copy.add(existingAnswer);
                    }
                }
            }
            // Arriving answers come first, followed by the unmatched stored ones. For example,
            // arriving [4:b] with stored [4:a, 5:c] gives [4:b, 5:c].
            answers.addAll(existingAnswers);
            answers.removeAll(answers_copy);
        }
        // The whole merged list is serialized into the answers column for this poll id.
        updateAnwers(pollId, answers);
    }

    /**
     * This method adds new winners; a stored winner with the same choice id and question id is replaced by the newly arrived one.
     *
     */
    public void addWinners(long pollId, ArrayList<WinnersItem> winners) {
        // A null or empty list leaves the stored winners untouched.
        if (winners == null || winners.size() == 0) {
            return;
        }
        // getWinners yields an empty list when nothing is stored. In that case the merge only
        // passes the arriving winners through.
        ArrayList<WinnersItem> existingWinners = getWinners(pollId);
        if (existingWinners != null) {
            ArrayList<WinnersItem> winners_copy = new ArrayList<WinnersItem>();
            for (WinnersItem winner : winners) {
                for (WinnersItem existingWinner : existingWinners) {
                    // Winners are matched by choice id and question id. Text winners are all
                    // built with choice id -1, so an arriving text winner supersedes every stored
                    // winner with choice id -1 of the same question. For example, arriving
                    // [-1:a5] merged with stored [-1:a2, -1:a3, 7:a4] gives [-1:a5, 7:a4].
                    if (winner.getChoiceId() == existingWinner.getChoiceId()
                            && winner.getQuestionId() == existingWinner.getQuestionId()) {
                        winners_copy.add(existingWinner);
                    }
                }
            }
            // Arriving winners are placed first, and the stored winners that were not superseded
            // are appended after them.
            winners.addAll(existingWinners);
            winners.removeAll(winners_copy);
        }
        updateWinners(pollId, winners);
    }

    public void removePoll(long pollId) {
        // The numeric id is concatenated into the where clause, and every row of polls_table with
        // that id is deleted.
        getDB().delete("polls_table", "id = " + pollId, null);
        Log.d(TAG, "Removed poll id: " + pollId);
    }

    public void removePollAnswer(long pollId) {
        // Deletes the stored answers JSON for the poll, so the next addAnswers starts from an
        // empty stored list.
        getDB().delete("polls_answers_table", "id = " + pollId, null);
        Log.d(TAG, "Removed poll id: " + pollId);
    }

    private synchronized void update(Poll poll) {
        // The questions are written as a JSON array using the raw ArrayList type. getPoll reads
        // them back with a TypeToken so that each element becomes a Questions object again.
        String questions = new Gson().toJson(poll.getQuestions(), ArrayList.class);
        ContentValues values = new ContentValues();
        values.put("id", poll.getPollId());
        values.put("questions", questions);
        values.put("poll_title", poll.getPollTitle());
        values.put("poll_in_house_type", poll.getPollInHouseType());
        values.put("credits_per_response", poll.getCreditsPerResponse());
        values.put("is_connect_mei_poll", poll.isConnectMeiPoll());
        values.put("is_in_house_questionnaire", poll.isInHouseQuestionnaire());

        SQLiteDatabase db = getDB();
        // The row is written with insert, and all seven columns come from the poll passed in.
        db.insert("polls_table", null, values);
    }

    private synchronized void updateAnwers(long pollId, ArrayList<Answers> answers) {
        // The answers are serialized the same way as questions. getAnswers parses them back with a
        // TypeToken for ArrayList of Answers.
        String answerStr = new Gson().toJson(answers, ArrayList.class);
        ContentValues values = new ContentValues();
        values.put("id", pollId);
        values.put("answers", answerStr);

        SQLiteDatabase db = getDB();
        // insert returns the new row id, or -1 if the insert fails. That value is what gets logged
        // here.
        long id = db.insert("polls_answers_table", null, values);
        Log.d(TAG, "Inserted/updated poll answers id: " + id);
    }

    private synchronized void updateWinners(long pollId, ArrayList<WinnersItem> winners) {
        // The winners are serialized into the winners column. getWinners parses them back as
        // WinnersItem elements.
        String answerStr = new Gson().toJson(winners, ArrayList.class);
        ContentValues values = new ContentValues();
        values.put("id", pollId);
        values.put("winners", answerStr);

        SQLiteDatabase db = getDB();
        long id = db.insert("poll_winners_table", null, values);
        Log.d(TAG, "Inserted/updated poll winners id: " + id);
    }

    /**
     * Returns the stored answers for a poll. The list starts empty, so a missing row or a failure
     * yields an empty list rather than null.
     */
    public ArrayList<Answers> getAnswers(long pollId) {
        ArrayList<Answers> answers = new ArrayList<Answers>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDB();
            String[] columns = {"answers"};
            String where = "id=?";
            String whereArgs[] = {String.valueOf(pollId)};
            cursor = db.query("polls_answers_table", columns, where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("answers"));
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Answers objects instead of generic maps.
                Type type = new TypeToken<ArrayList<Answers>>() {
                }.getType();
                answers = new Gson().fromJson(data, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return answers;
    }

    /**
     * Returns the stored winners for a poll. It falls back to an empty list when no row is found
     * or an exception is caught.
     */
    public ArrayList<WinnersItem> getWinners(long pollId) {
        ArrayList<WinnersItem> winners = new ArrayList<WinnersItem>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDB();
            String[] columns = {"winners"};
            String where = "id=?";
            String whereArgs[] = {String.valueOf(pollId)};
            cursor = db.query("poll_winners_table", columns, where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("winners"));
                Type type = new TypeToken<ArrayList<WinnersItem>>() {
                }.getType();
                winners = new Gson().fromJson(data, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return winners;
    }

    /**
     * Always returns a Poll carrying the requested id. The stored columns are filled in only when
     * a row exists and reads cleanly.
     */
    public Poll getPoll(long pollId) {
        Poll poll = new Poll();

        Cursor cursor = null;
        ArrayList<Questions> questions = new ArrayList<Questions>();
        // These defaults are what a caller receives for an unknown id or after a read failure: an
        // empty title and type, "10" credits per response, both flags false, and no questions.
        String poll_title = "";
        String pollInhous = "";
        String creditsPerResponse = "10";
        boolean isConnectMeiPoll = false;
        boolean isInHouseQuestionnaire = false;
        try {
            SQLiteDatabase db = getDB();
            String[] columns = {"questions", "poll_in_house_type", "credits_per_response", "is_connect_mei_poll", "is_in_house_questionnaire", "poll_title"};
            String where = "id=?";
            String whereArgs[] = {String.valueOf(pollId)};
            cursor = db.query("polls_table", columns, where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("questions"));
                Type type = new TypeToken<ArrayList<Questions>>() {
                }.getType();
                questions = new Gson().fromJson(data, type);

                pollInhous = cursor.getString(cursor.getColumnIndex("poll_in_house_type"));
                creditsPerResponse = cursor.getString(cursor.getColumnIndex("credits_per_response"));
                // The flags were stored as booleans and come back as integers, so only 1 counts as
                // true.
                int isConnectMei = cursor.getInt(cursor.getColumnIndex("is_connect_mei_poll"));
                isConnectMeiPoll = (isConnectMei == 1);
                int isInHouseQuestionnaireInt = cursor.getInt(cursor.getColumnIndex("is_in_house_questionnaire"));
                isInHouseQuestionnaire = (isInHouseQuestionnaireInt == 1);
                poll_title = cursor.getString(cursor.getColumnIndex("poll_title"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The id is set from the argument rather than the row, so it is present even on the
        // default path.
        poll.setPollId(pollId);
        poll.setQuestions(questions);
        poll.setPollInHouseType(pollInhous);
        poll.setCreditsPerResponse(creditsPerResponse);
        poll.setConnectMeiPoll(isConnectMeiPoll);
        poll.setInHouseQuestionnaire(isInHouseQuestionnaire);
        poll.setPollTitle(poll_title);
        return poll;
    }

    /**
     * Builds one Poll per row of polls_table, in the order the query returns them, with no filter.
     */
    public ArrayList<Poll> getAllPollsArrayList() {
        ArrayList<Poll> pollsList = new ArrayList<Poll>();

        Cursor cursor = null;

        try {
            String pollId;
            SQLiteDatabase db = getDB();
            String[] columns = {"id", "questions", "poll_in_house_type", "credits_per_response", "is_connect_mei_poll", "is_in_house_questionnaire", "poll_title"};

            cursor = db.query("polls_table", columns, null, null, null, null, null);
            String data;

            boolean isInHouseQuestionnaire;
            boolean isConnectMeiPoll;

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    data = cursor.getString(cursor.getColumnIndex("questions"));
                    Type type = new TypeToken<ArrayList<Questions>>() {
                    }.getType();
                    Poll poll = new Poll();
                    // The id is read as text and converted with Long.valueOf. A bad value throws
                    // and ends the loop.
                    pollId = cursor.getString(cursor.getColumnIndex("id"));

                    String pollInhous = cursor.getString(cursor.getColumnIndex("poll_in_house_type"));
                    String creditsPerResponse = cursor.getString(cursor.getColumnIndex("credits_per_response"));
                    int isConnectMei = cursor.getInt(cursor.getColumnIndex("is_connect_mei_poll"));
                    isConnectMeiPoll = (isConnectMei == 1);
                    int isInHouseQuestionnaireInt = cursor.getInt(cursor.getColumnIndex("is_in_house_questionnaire"));
                    isInHouseQuestionnaire = (isInHouseQuestionnaireInt == 1);
                    String poll_title = cursor.getString(cursor.getColumnIndex("poll_title"));

                    poll.setQuestions((ArrayList<Questions>) new Gson().fromJson(data, type));
                    poll.setPollId(Long.valueOf(pollId));
                    poll.setPollInHouseType(pollInhous);
                    poll.setCreditsPerResponse(creditsPerResponse);
                    poll.setConnectMeiPoll(isConnectMeiPoll);
                    poll.setInHouseQuestionnaire(isInHouseQuestionnaire);
                    poll.setPollTitle(poll_title);

                    pollsList.add(poll);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception partway through stops the loop. The polls already added are still
            // returned, so the list may be partial.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pollsList;
    }

    /**
     * Reads back every moderation result row. The status text is the label chosen in
     * addPollModerationResults.
     */
    public ArrayList<PollModerateResults> getAllPollsModeratedArrayList() {
        ArrayList<PollModerateResults> pollsList = new ArrayList<>();

        Cursor cursor = null;

        try {
            SQLiteDatabase db = getDB();
            String[] columns = {"id", "poll_title", "poll_moderation_status", "poll_bid_type", "poll_winner_selected", "poll_moderation_rejected_reason"};

            cursor = db.query("polls_moderation_results", columns, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PollModerateResults poll = new PollModerateResults();
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    String title = cursor.getString(cursor.getColumnIndex("poll_title"));
                    String rejectedReason = cursor.getString(cursor.getColumnIndex("poll_moderation_rejected_reason"));
                    String status = cursor.getString(cursor.getColumnIndex("poll_moderation_status"));
                    String bidType = cursor.getString(cursor.getColumnIndex("poll_bid_type"));
                    int pollwinnerselected = cursor.getInt(cursor.getColumnIndex("poll_winner_selected"));
                    // poll_winner_selected was put as a boolean, so a stored 1 means true and
                    // anything else means false.
                    boolean isPollWinnerSelected = (pollwinnerselected == 1);

                    poll.setPollId(id);
                    poll.setTitle(title);
                    poll.setStatus(status);
                    poll.setBidType(bidType);
                    poll.setWinnerSelected(isPollWinnerSelected);
                    poll.setRejectionReason(rejectedReason);
                    pollsList.add(poll);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pollsList;
    }

    /**
     * Removes every moderation result row whose id equals the given value.
     */
    public void removePollModeratedResults(long id) {
        getDB().delete("polls_moderation_results", "id = " + id, null);
        Log.d(TAG, "Removed poll moderated results id: " + id);
    }

    /**
     * Clears the polls, answers, moderation results and polls_to_moderate tables. The winners,
     * discussion and poll list tables keep their rows.
     */
    public void deleteAllData() {
        SQLiteDatabase db = getDB();
        db.delete("polls_table", null, null);
        db.delete("polls_answers_table", null, null);
        db.delete("polls_moderation_results", null, null);
        db.delete("polls_to_moderate_table", null, null);
        // Closes the database object returned by getDB once the four deletes are done.
        db.close();
    }

    /**
     * This method builds winner entries from the selected choices and sends them for saving.
     */
    public void addWinners(long pollId, ArrayList<ChoicesItem> totalSelectedItems, long mQuestionId) {
        // Builds one winner per selected choice, all for the same question, and then merges them
        // with the stored winners.
        ArrayList<WinnersItem> winnerItems = new ArrayList<>();
        for (int i = 0; i < totalSelectedItems.size(); i++) {
            WinnersItem item = new WinnersItem();
            // The choice id together with the question id forms the key that addWinners uses to
            // supersede a stored winner.
            item.setChoiceId(totalSelectedItems.get(i).getChoiceId());
            item.setQuestionId(mQuestionId);
            ArrayList<RespondentsItem> respondents = totalSelectedItems.get(i).getRespondents();
            // Each selected choice must carry a non-null respondents list for this loop to run.
            for (int j = 0; j < respondents.size(); j++) {
                item.setAnswerId(respondents.get(j).getAnswerId());
            }
            winnerItems.add(item);
        }
        // Delegates to the list overload, which does the read-merge-write against
        // poll_winners_table.
        addWinners(pollId, winnerItems);
    }

    /**
     * This method builds winner entries from the selected text answers and sends them for saving.
     */
    public void addWinnersText(long pollId, ArrayList<TextAnswersItem> totalSelectedTextItems, long mQuestionId) {
        // Builds one winner per selected text answer for the given question, taking the answer id
        // from each text answer.
        ArrayList<WinnersItem> winnerItems = new ArrayList<>();
        for (int i = 0; i < totalSelectedTextItems.size(); i++) {
            WinnersItem item = new WinnersItem();
            // Text answers have no choice, so -1 is used. In the merge, this makes all text
            // winners of the question compete for the same key.
            item.setChoiceId(-1);
            item.setQuestionId(mQuestionId);
            item.setAnswerId(totalSelectedTextItems.get(i).getAnswerId());
            winnerItems.add(item);
        }
        // After the merge, all stored text winners of this question are replaced by the arriving
        // ones, because they share the same key.
        addWinners(pollId, winnerItems);
    }

    /**
     * Stores each entry of the poll list one by one. A null list does nothing, and null entries
     * are skipped by add(PollItem).
     */
    public void add(PollItems pollItems) {
        if (pollItems.getPollList() != null) {
            ArrayList<PollItem> pollItemList = pollItems.getPollList();
            for (PollItem item : pollItemList) {
                add(item);
            }
        }
    }

    /**
     * A null entry is skipped so that the remaining entries in the batch are still stored.
     */
    private void add(PollItem pollItem) {
        if (pollItem == null) {
            return;
        }
        update(pollItem);
    }

    /**
     * Writes one poll list entry into poll_list_table. The dates and type are kept as given, with
     * no conversion.
     */
    private synchronized void update(PollItem pollItem) {
        ContentValues values = new ContentValues();
        values.put("id", pollItem.getPollId());
        values.put("poll_title", pollItem.getTitle());
        values.put("poll_description", pollItem.getDescription());
        values.put("poll_campaign_type", pollItem.getCampaignType());
        values.put("poll_closed_date", pollItem.getClosedDate());
        values.put("poll_approved_date", pollItem.getApproveDate());
        values.put("poll_rejected_date", pollItem.getRejectedDate());
        values.put("poll_created_time", pollItem.getCreatedDate());
        values.put("poll_opened_time", pollItem.getOpenedDate());
        values.put("poll_participant_type", pollItem.getParticipationType());
        values.put("poll_status", pollItem.getStatus());
        // Both flags are put as booleans. The readers turn a stored 1 back into true.
        values.put("is_connect_mei_poll", pollItem.isConnectMeiPoll());
        values.put("poll_is_sms", pollItem.isSmsType());

        SQLiteDatabase db = getDB();
        db.insert("poll_list_table", null, values);
    }

    /**
     * Reads every row of poll_list_table without a filter or ordering, so the order is whatever
     * the query returns.
     */
    public ArrayList<PollItem> getAllPollsItemArrayList() {
        ArrayList<PollItem> pollsList = new ArrayList<PollItem>();

        Cursor cursor = null;

        try {
            SQLiteDatabase db = getDB();
            String[] columns = {"id", "poll_title", "poll_closed_date", "poll_approved_date", "poll_description", "poll_campaign_type", "poll_rejected_date", "poll_created_time", "poll_opened_time", "poll_participant_type", "poll_status", "is_connect_mei_poll", "poll_is_sms"};

            cursor = db.query("poll_list_table", columns, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PollItem item = new PollItem();

                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String title = cursor.getString(cursor.getColumnIndex("poll_title"));
                    String description = cursor.getString(cursor.getColumnIndex("poll_description"));
                    String campaign_title = cursor.getString(cursor.getColumnIndex("poll_campaign_type"));
                    String closed = cursor.getString(cursor.getColumnIndex("poll_closed_date"));
                    String approved = cursor.getString(cursor.getColumnIndex("poll_approved_date"));
                    String rejected = cursor.getString(cursor.getColumnIndex("poll_rejected_date"));
                    String created = cursor.getString(cursor.getColumnIndex("poll_created_time"));
                    String opened = cursor.getString(cursor.getColumnIndex("poll_opened_time"));
                    String participant_type = cursor.getString(cursor.getColumnIndex("poll_participant_type"));
                    String status = cursor.getString(cursor.getColumnIndex("poll_status"));
                    // Only a stored 1 is read as true, matching the way the boolean flags were
                    // written.
                    int isConnectMei = cursor.getInt(cursor.getColumnIndex("is_connect_mei_poll"));
                    boolean isConnectMeiPoll = (isConnectMei == 1);

                    int isSms = cursor.getInt(cursor.getColumnIndex("poll_is_sms"));
                    boolean isSmsTYpe = (isSms == 1);

                    // The id text is parsed as an int. A failure here ends the loop, and the
                    // entries read so far are returned.
                    item.setPollId(Integer.parseInt(id));
                    item.setTitle(title);
                    item.setDescription(description);
                    item.setCampaignType(campaign_title);
                    item.setClosedDate(closed);
                    item.setApproveDate(approved);
                    item.setRejectedDate(rejected);
                    item.setCreatedDate(created);
                    item.setOpenedDate(opened);
                    item.setParticipationType(participant_type);
                    item.setStatus(status);
                    item.setConnectMeiPoll(isConnectMeiPoll);
                    item.setSmsType(isSmsTYpe);
                    pollsList.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Only exceptions are caught. The cursor is closed in finally whether or not the loop
            // finished.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pollsList;
    }

    /**
     * Runs the same query and mapping as getAllPollsItemArrayList, with no limit or ordering. It
     * therefore returns the same entries.
     */
    public ArrayList<PollItem> getLastPollsItemArrayList() {
        ArrayList<PollItem> pollsList = new ArrayList<PollItem>();

        Cursor cursor = null;

        try {
            SQLiteDatabase db = getDB();
            String[] columns = {"id", "poll_title", "poll_closed_date", "poll_approved_date", "poll_description", "poll_campaign_type", "poll_rejected_date", "poll_created_time", "poll_opened_time", "poll_participant_type", "poll_status", "is_connect_mei_poll", "poll_is_sms"};

            cursor = db.query("poll_list_table", columns, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PollItem item = new PollItem();

                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String title = cursor.getString(cursor.getColumnIndex("poll_title"));
                    String closed = cursor.getString(cursor.getColumnIndex("poll_closed_date"));
                    String description = cursor.getString(cursor.getColumnIndex("poll_description"));
                    String campaign_title = cursor.getString(cursor.getColumnIndex("poll_campaign_type"));
                    String approved = cursor.getString(cursor.getColumnIndex("poll_approved_date"));
                    String rejected = cursor.getString(cursor.getColumnIndex("poll_rejected_date"));
                    String created = cursor.getString(cursor.getColumnIndex("poll_created_time"));
                    String opened = cursor.getString(cursor.getColumnIndex("poll_opened_time"));
                    String participant_type = cursor.getString(cursor.getColumnIndex("poll_participant_type"));
                    String status = cursor.getString(cursor.getColumnIndex("poll_status"));
                    int isConnectMei = cursor.getInt(cursor.getColumnIndex("is_connect_mei_poll"));
                    boolean isConnectMeiPoll = (isConnectMei == 1);

                    int isSms = cursor.getInt(cursor.getColumnIndex("poll_is_sms"));
                    boolean isSmsTYpe = (isSms == 1);

                    // The id text is parsed as an int here as well. A bad value stops the loop,
                    // and the list gathered so far is returned.
                    item.setPollId(Integer.parseInt(id));
                    item.setTitle(title);
                    item.setDescription(description);
                    item.setCampaignType(campaign_title);
                    item.setClosedDate(closed);
                    item.setApproveDate(approved);
                    item.setRejectedDate(rejected);
                    item.setCreatedDate(created);
                    item.setOpenedDate(opened);
                    item.setParticipationType(participant_type);
                    item.setStatus(status);
                    item.setConnectMeiPoll(isConnectMeiPoll);
                    item.setSmsType(isSmsTYpe);
                    pollsList.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pollsList;
    }
}
