/*
 * Fetches a daily mood message through UploadUtil once a day, inside a time window set when the
 * job is scheduled. scheduleDailyMoodJob registers the job only if no request with its tag exists
 * yet.
 */
package com.zenrilor.messaging.jobs;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.TimeUnit;

public class DailyMoodJob extends DailyJob {

    @Override
    @NotNull
    protected DailyJobResult onRunDailyJob(@NotNull Params params) {

        UploadUtil.fetchDailyMoodMessage(getContext(),
                new GeneralResponseListener() {
                    @Override
                    public void onSuccess(String message) {

                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });

        // Returned without waiting for either listener callback, so the fetch outcome never
        // changes the result. In the Android-Job library, a successful daily job is queued again
        // for the next day.
        return DailyJobResult.SUCCESS;
    }

    /**
     * Returns early when a request tagged job_daily_mood already exists. Otherwise the window is
     * given as offsets from midnight: 9 h is 32,400,000 ms and 18 h is 64,800,000 ms. The run is
     * held back until a network connection exists.
     */
    public static void scheduleDailyMoodJob() {

        //Create Daily mood job
        if (!JobManager.instance().getAllJobRequestsForTag("job_daily_mood").isEmpty()) {
            // Job existed
            return;
        }
        // start between 9:00 and 18:00
        DailyJob.schedule(new JobRequest.Builder("job_daily_mood").setUpdateCurrent(true)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setRequirementsEnforced(true),
                TimeUnit.HOURS.toMillis(9), TimeUnit.HOURS.toMillis(18));
    }
}
