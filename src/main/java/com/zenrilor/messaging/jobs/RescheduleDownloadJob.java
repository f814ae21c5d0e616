/*
 * Retries a message download as a job. scheduleDownloadMessageJob stores the message and sender
 * details in extras, and onRunJob passes them to CFirebaseMessagingService.getFollowMessage and
 * blocks for up to 60 seconds waiting for its listener. The listener's outcome picks the job
 * result, and a RESCHEDULE result lets the library retry with the backoff set at scheduling.
 */
package com.zenrilor.messaging.jobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.interfaces.GetMessageResponseListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RescheduleDownloadJob  extends Job {

    private int mNewJobId;

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {

        // A one-element array lets the listener set the result from its callback. It starts as
        // SUCCESS, so a wait that times out without a callback returns SUCCESS.
        Result[] result = new Result[] {Result.SUCCESS};

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras = params.getExtras();

        long msgID = extras.getLong("msgID",-1);
        long channelID = extras.getLong("channelID",-1);
        String targetNumber = extras.getString("targetNumber","");
        String senderNumber = extras.getString("senderNumber","");
        String senderFCMID = extras.getString("senderFCMID", "");
        int isFirstConversation = extras.getInt("isFirstConversation",0);

        // If an extra is missing, msgID is -1 or a string is empty, and the run fails at once
        // without a retry. channelID and isFirstConversation are not checked.
        if (msgID == -1 || targetNumber.isEmpty() || senderNumber.isEmpty() || senderFCMID.isEmpty()) {
            return Result.FAILURE;
        }

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        new CFirebaseMessagingService().getFollowMessage(msgID, channelID, targetNumber, senderNumber, senderFCMID,
                isFirstConversation, new GetMessageResponseListener() {

                    @Override
                    public void onSuccess(String threadInfo) {
                        result[0] = Result.SUCCESS;
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onFailure(String message) {
                        // Only the message "Non Authentic Call", compared ignoring case, ends the
                        // job for good; any other failure text asks for a retry.
                        if (message.equalsIgnoreCase("Non Authentic Call")) {
                            result[0] = Result.FAILURE;
                        } else {
                            result[0] = Result.RESCHEDULE;
                        }
                        countDownLatch.countDown();
                    }
                }, 2);

        try {
            // The boolean returned by await is not read, so a timeout and an interrupt both fall
            // through to whatever result[0] holds at that moment.
            countDownLatch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    @Override
    protected void onReschedule(int newJobId) {
        mNewJobId = newJobId;
    }

    public static void scheduleDownloadMessageJob(long msgID, long channelID, String targetNumber, String senderNumber, String senderFCMID,
                                                  int isFirstConversation){

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("msgID",msgID);
        extras.putLong("channelID",channelID);
        extras.putString("targetNumber",targetNumber);
        extras.putString("senderNumber",senderNumber);
        extras.putString("senderFCMID",senderFCMID);
        extras.putInt("isFirstConversation",isFirstConversation);

        // Runs within the next minute, only while connected (the library takes no requirements
        // for a job started at once). Backoff starts at 30 seconds and grows exponentially: about
        // 30 s, 60 s, 120 s between retries.
        JobRequest request = new JobRequest.Builder("job_reschedule_download")
                .setExecutionWindow(1L, TimeUnit.MINUTES.toMillis(1))
                .setBackoffCriteria(30_000L, JobRequest.BackoffPolicy.EXPONENTIAL)
                .setExtras(extras)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .build();
        // Each call queues a new request. Unlike the periodic jobs, nothing checks for an existing
        // request with this tag.
        request.schedule();
    }
}
