/*
 * Maps each job tag to a new job instance so the Android-Job library can build the job it is about
 * to run. Each call creates a fresh object, and an unknown tag gives null.
 */
package com.zenrilor.messaging.jobs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class MeiJobCreator implements JobCreator{
    @Nullable
    @Override
    public Job create(@NonNull String tag) {

        // Each case must match, character for character, the tag passed to JobRequest.Builder,
        // such as "job_location_sync" in LocationSyncJob.
        switch (tag) {
            case "job_batch_db_sync": {
                return new SecondBatchDBSync();
            }
            case "job_new_messages_check": {
                return new NewMessagesCheckJob();
            }
            case "job_outlier_level_sync": {
                return new OutlierLevelSyncJob();
            }
            case "job_location_sync":
                return new LocationSyncJob();
            case "job_feed_download":
                return new FeedDownloadJob();
            case "job_reschedule_download":
                return new RescheduleDownloadJob();
            case "job_change_icon_color":
                return new ChangeIconColorJob();
            case "job_daily_mood":
                return new DailyMoodJob();
            // Null tells the library that no job exists for this tag.
            default:
                return null;
        }
    }
}
