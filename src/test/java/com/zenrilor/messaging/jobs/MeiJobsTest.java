/*
 * Tests the background jobs run through the android-job library once the app has registered
 * MeiJobCreator and scheduled its periodic jobs. setUp waits until JobManager exists, scheduled
 * polls for a request by tag, and run executes that request through JobProxy.Common, which builds
 * the job from the registered creators and returns its Job.Result. Tests set preferences and
 * server data before running a job and then check the result along with what the job stored.
 */
package com.zenrilor.messaging.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The background jobs: the start registers MeiJobCreator and schedules the periodic jobs; each runs as the library runs it. */
@RunWith(RobolectricTestRunner.class)
public class MeiJobsTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // MessagingApp creates the job manager on its start thread
        for (int i = 0; i < 200; i++) {
            try {
                JobManager.instance();
                return;
            } catch (IllegalStateException notYet) {
                Thread.sleep(25);
            }
        }
    }

    static JobRequest scheduled(String tag) throws Exception {
        // Polls with the same 5-second bound; if still no request has the tag, iterator().next()
        // throws NoSuchElementException and the test fails there.
        for (int i = 0; i < 200 && JobManager.instance().getAllJobRequestsForTag(tag).isEmpty(); i++) Thread.sleep(25);
        return JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
    }

    /** Runs the request as the platform job service does: the job comes from the registered creators. */
    Job.Result run(JobRequest request) {
        // Runs the job through the library's shared executor with the request's id rather than
        // calling the Job directly, so the creators' lookup is also exercised.
        return new JobProxy.Common(app, new JobCat("MeiJobsTest"), request.getJobId()).executeJobRequest(request, null);
    }

    @Test
    public void theStartSchedulesThePeriodicJobs() throws Exception {
        for (String tag : new String[]{"job_outlier_level_sync", "job_location_sync", "job_daily_mood"}) {
            assertEquals(tag, scheduled(tag).getTag());
        }
    }

    @Test
    public void theDailyMoodJobStoresMeisMessageOfTheDay() throws Exception {
        // The phone number and hashed id share one value so the history key below matches the user
        // the job reads.
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+15550177");
        CAPreferences.setString(CAPreference.HASHED_USER_ID, "+15550177");
        CAPreferences.setString(CAPreference.ENCRYPTED_USER_ID, "ENC");
        // A single history record stamped with the current time, which the job counts as the one
        // message in its text.
        StandInServer.put("history:+15550177", System.currentTimeMillis() + "|+15550111|2");

        assertEquals(Job.Result.SUCCESS, run(scheduled("job_daily_mood")));
        List<String> texts = new ArrayList<>();
        for (MeiMessage m : MeiMessagesDBHelper.getInstance(app).getAllMeiMessagesArrayList()) texts.add(m.getMeiMessageText());
        assertTrue(texts.toString(), texts.contains("You reached out a lot today: 1 messages sent."));
    }

    @Test
    public void aFollowDownloadWithoutTheSendersTokenFailsWithoutRetry() throws Exception {
        // Cancels any earlier request with this tag so scheduled returns the one created below.
        JobManager.instance().cancelAllForTag("job_reschedule_download");
        // The request is scheduled with arguments the job cannot complete, and FAILURE rather than
        // RESCHEDULE is expected.
        RescheduleDownloadJob.scheduleDownloadMessageJob(5, -1, "+15550177", "+15550111", "", 0);
        assertEquals(Job.Result.FAILURE, run(scheduled("job_reschedule_download")));
    }

    @Test
    public void theOutlierLevelJobStampsTheFirstLaunchItMeasuresFrom() throws Exception {
        // Running the job must leave a positive first-launch time in the preferences.
        assertEquals(Job.Result.SUCCESS, run(scheduled("job_outlier_level_sync")));
        assertTrue(CAPreferences.getLong(CAPreference.USER_RETENTION_DATE_FIRST_LAUNCH) > 0);
    }
}
