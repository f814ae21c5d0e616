/*
 * Each run copies up to a batch of unprocessed messages out of the cursor and closes it, then
 * marks every message processed and schedules a FeedDownloadJob for it. The results come back
 * later through insertCards, which stores them as JSON and posts a sticky refresh.
 * scheduleNewMessageCheckJob registers the run under TAG. Nothing happens until the app's store is
 * synced.
 */
package com.zenrilor.messaging.jobs;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.gson.Gson;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;
import com.zenrilor.messaging.crushh.models.RichCard;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Periodic job of the stream: every text message of the synced store that has not been looked at
 * for stream cards gets a feed download (FeedDownloadJob); the cards found are stored on the
 * message through insertCards.
 */
public class NewMessagesCheckJob extends Job {
    public static final String TAG = "job_new_messages_check";
    /** Messages handed on per run, newest first. */
    private static final int BATCH = 20;

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        // An unsynced store still returns SUCCESS, so the periodic schedule stays in place and the
        // check is simply tried again next period.
        if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) return Result.SUCCESS;
        Context context = getContext();
        List<Message> pending = new ArrayList<>();
        // The cursor is read fully into a list and closed by try-with-resources before any job is
        // scheduled.
        try (Cursor cursor = DataSource.INSTANCE.getAllNonProcessedMessages(context, -1L, BATCH)) {
            while (cursor.moveToNext()) {
                Message message = new Message();
                message.fillFromCursor(cursor);
                pending.add(message);
            }
        }
        for (Message message : pending) {
            // Marked first, so the next run does not hand the same message on again while its
            // download still runs.
            DataSource.INSTANCE.markMessageAsStreamCardProcessed(context, message.getId());
            FeedDownloadJob.scheduleDownloadMessageJob(message.getId(), message.getData(),
                    String.valueOf(message.getTimestamp()), message.isOutgoingMessage());
        }
        return Result.SUCCESS;
    }

    /** Runs the check every 15 minutes (replacing an earlier schedule). */
    public static void scheduleNewMessageCheckJob() {
        // A flex of five minutes lets each run fall in the last five minutes of its 15-minute
        // period.
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /** Stores the stream cards found for a message (as JSON, as the stream reads them). */
    public static void insertCards(Context context, long messageId, ArrayList<RichCard> richCards) {
        // An empty list is stored as "[]".
        DataSource.INSTANCE.updateMessageStreamCardsData(context, messageId, new Gson().toJson(richCards));
        // Sticky, so the stream picks up the new cards even if it subscribes afterwards.
        EventBus.getDefault().postSticky(new RefreshNeededEvent());
    }
}
