/*
 * Hands one message to StreamService.makeFeedCalls on a job thread. scheduleDownloadMessageJob
 * packs the message id, body, date and sender flag into extras and queues a job that starts at
 * once, and onRunJob rebuilds a CMessage from those extras. Each call queues a separate request,
 * because nothing checks for an existing request with the same tag.
 */
package com.zenrilor.messaging.jobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.zenrilor.messages.improved.StreamService;
import com.zenrilor.messaging.model.CMessage;

public class FeedDownloadJob extends Job {

    private int mNewJobId;

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras = params.getExtras();

        // When a key is missing, the values fall back to id -1, an empty body and date, and isME
        // true.
        long msgID = extras.getLong("msgID",
                -1);

        String body = extras.getString("body",
                "");

        String date = extras.getString("date",
                "");

        boolean isME = extras.getBoolean("isME",
                true);
        // The sender flag sets the message type: isME true gives 1, and false gives 0.
        int messageType = 0;
        if (isME) {
            messageType = 1;
        }
        CMessage cMessage = new CMessage();
        cMessage.setLocalMessageId(msgID);
        cMessage.setContent(body);
        cMessage.setCreatedAt(date);
        cMessage.setMessageType(messageType);

        StreamService.makeFeedCalls(getContext(), cMessage);
        // Success is returned whatever makeFeedCalls does.
        return Result.SUCCESS;
    }

    @Override
    protected void onReschedule(int newJobId) {
        mNewJobId = newJobId;
    }

    public static void scheduleDownloadMessageJob(long msgID, String body, String date, boolean isME){

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("msgID",msgID);
        extras.putString("body",body);
        extras.putString("date",date);
        extras.putBoolean("isME",isME);

        JobRequest request = new JobRequest.Builder("job_feed_download")
                .startNow()
                .setExtras(extras)
                .build();
        request.schedule();
    }
}
