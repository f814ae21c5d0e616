/*
 * Sends retention analytics events to Firebase Analytics and Branch from a daily job. The first
 * run stores the current time as the first launch and stops. Later runs compare the clock with
 * that time, set a persisted flag the first time 7 days and then 30 days have passed, and log the
 * matching milestone events. Every run also logs the events for the latest milestone reached
 * again. Any exception is reported to Crashlytics and turns the result into a failure.
 */
package com.zenrilor.messaging.jobs;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import io.branch.referral.Branch;
import io.branch.referral.util.BranchEvent;

import java.util.concurrent.TimeUnit;

public class OutlierLevelSyncJob extends Job {

    private FirebaseAnalytics mFirebaseAnalytics;

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        // A one-element array that only the catch block changes, so a run with no exception
        // succeeds.
        boolean success[] = {true};

        try {

            long firstLaunchTime = CAPreferences.getLong(CAPreference.USER_RETENTION_DATE_FIRST_LAUNCH);
            // A stored zero is read as no first launch recorded. This run only records the current
            // time and returns success, so milestones start counting from the next run.
            if (firstLaunchTime == 0) {
                CAPreferences.setLong(CAPreference.USER_RETENTION_DATE_FIRST_LAUNCH, System.currentTimeMillis());
                return success[0] ? Result.SUCCESS : Result.FAILURE;
            }

            // The 30-day check sits in the else branch, so it is reached only once the 7-day flag
            // is set, and one run sets at most one flag. Example: with first launch at T, the
            // 7-day flag needs now ≥ T + 604,800,000 ms and the 30-day flag needs now ≥ T +
            // 2,592,000,000 ms. If the first later run comes on day 35, it sets only the 7-day
            // flag, and the 30-day flag waits for the next run.
            if (!CAPreferences.getBoolean(CAPreference.USER_RETENTION_7_DAYS)) {
                if (System.currentTimeMillis() >= (firstLaunchTime + TimeUnit.DAYS.toMillis(7))) {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    Bundle retention7bundle = new Bundle();
                    retention7bundle.putInt("value", 1);
                    // "Enabled" is sent when MEI_OPT_OUT_POLLING_FEATURE is true and "Disabled"
                    // otherwise; every Polling_Toggle value below uses the same mapping.
                    retention7bundle.putString("Polling_Toggle", CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled");
                    mFirebaseAnalytics.logEvent("Seven_Days_Retention", retention7bundle);
                    // When no Branch instance exists yet, getAutoInstance is called with the
                    // application object and the check is repeated. If the instance is still null,
                    // the Branch event is skipped, while the Firebase event above has already been
                    // sent.
                    if (Branch.getInstance() != null) {
                        new BranchEvent("Seven_Days_Retention").addCustomDataProperty("Polling_Toggle",
                                CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled").logEvent(getContext());

                    } else {
                        Branch.getAutoInstance(MessagingApp.application);
                        if (Branch.getInstance() != null) {
                            new BranchEvent("Seven_Days_Retention").addCustomDataProperty("Polling_Toggle",
                                    CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled").logEvent(getContext());
                        }
                    }
                        // Also if user has Polling flag enabled
                    if (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)) {
                        if (Branch.getInstance() != null) {
                            new BranchEvent("Seven_Days_Retention_Plus_Polling").logEvent(getContext());
                        } else {
                            Branch.getAutoInstance(MessagingApp.application);
                            if (Branch.getInstance() != null) {
                                new BranchEvent("Seven_Days_Retention_Plus_Polling").logEvent(getContext());
                            }
                        }
                        Bundle retention7PollingBundle = new Bundle();
                        retention7PollingBundle.putInt("value", 1);
                        mFirebaseAnalytics.logEvent("Seven_Days_Retention_Plus_Polling", retention7bundle);
                    }

                    // Set only after the events are sent. An exception before this line leaves the
                    // flag false, so the milestone is tried again on the next run.
                    CAPreferences.setBoolean(CAPreference.USER_RETENTION_7_DAYS, true);

                }
            } else if (!CAPreferences.getBoolean(CAPreference.USER_RETENTION_30_DAYS)) {
                // Follows the same pattern as the 7-day milestone, but without the
                // polling-specific extra event.
                if (System.currentTimeMillis() >= (firstLaunchTime + TimeUnit.DAYS.toMillis(30))) {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    Bundle retention30bundle = new Bundle();
                    retention30bundle.putInt("value", 1);
                    retention30bundle.putString("Polling_Toggle", CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled");
                    mFirebaseAnalytics.logEvent("Thirty_Days_Retention", retention30bundle);
                    if(Branch.getInstance() != null){
                        new BranchEvent("Thirty_Days_Retention").addCustomDataProperty("Polling_Toggle",
                                CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)?"Enabled":"Disabled").logEvent(getContext());

                    } else {
                        Branch.getAutoInstance(MessagingApp.application);
                        if(Branch.getInstance() != null) {
                            new BranchEvent("Thirty_Days_Retention").addCustomDataProperty("Polling_Toggle",
                                    CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)?"Enabled":"Disabled").logEvent(getContext());
                        }
                    }
                    // Once this is true, the else-if chain above does nothing on later runs, and
                    // only the repeat logging below still sends events.
                    CAPreferences.setBoolean(CAPreference.USER_RETENTION_30_DAYS, true);
                }
            }

            // Log the retention events again on every run once reached
            if (CAPreferences.getBoolean(CAPreference.USER_RETENTION_7_DAYS) && !CAPreferences.getBoolean(CAPreference.USER_RETENTION_30_DAYS)) {
                // Reached while the 7-day flag is set and the 30-day flag is not. The run that has
                // just set the 7-day flag above therefore sends these events a second time.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle retention7bundle = new Bundle();
                retention7bundle.putInt("value", 1);
                retention7bundle.putString("Polling_Toggle", CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled");
                mFirebaseAnalytics.logEvent("Seven_Days_Retention", retention7bundle);
                if (Branch.getInstance() != null) {
                    new BranchEvent("Seven_Days_Retention").addCustomDataProperty("Polling_Toggle",
                            CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)?"Enabled":"Disabled").logEvent(getContext());
                } else {
                    Branch.getAutoInstance(MessagingApp.application);
                    if(Branch.getInstance() != null) {
                        new BranchEvent("Seven_Days_Retention").addCustomDataProperty("Polling_Toggle",
                                CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)?"Enabled":"Disabled").logEvent(getContext());
                    }
                }
                    // Also if user has Polling flag enabled
                if (CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)) {
                    // Repeated on each run between day 7 and day 30 while the polling preference
                    // is true.
                    if (Branch.getInstance() != null) {
                        new BranchEvent("Seven_Days_Retention_Plus_Polling").logEvent(getContext());
                    } else {
                        Branch.getAutoInstance(MessagingApp.application);
                        if(Branch.getInstance() != null) {
                            new BranchEvent("Seven_Days_Retention_Plus_Polling").logEvent(getContext());
                        }
                    }
                    Bundle retention7PollingBundle = new Bundle();
                    retention7PollingBundle.putInt("value", 1);
                    mFirebaseAnalytics.logEvent("Seven_Days_Retention_Plus_Polling", retention7bundle);
                }

            } else if (CAPreferences.getBoolean(CAPreference.USER_RETENTION_30_DAYS)) {
                // Once the 30-day flag is set, every later run, and the run that set it, logs the
                // 30-day events with no polling-specific extra.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                Bundle retention30bundle = new Bundle();
                retention30bundle.putInt("value", 1);
                retention30bundle.putString("Polling_Toggle", CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE) ? "Enabled" : "Disabled");
                mFirebaseAnalytics.logEvent("Thirty_Days_Retention", retention30bundle);
                if(Branch.getInstance() != null) {
                    new BranchEvent("Thirty_Days_Retention").addCustomDataProperty("Polling_Toggle",
                            CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)?"Enabled":"Disabled").logEvent(getContext());
                } else {
                    Branch.getAutoInstance(MessagingApp.application);
                    if(Branch.getInstance() != null) {
                        new BranchEvent("Thirty_Days_Retention").addCustomDataProperty("Polling_Toggle",
                                CAPreferences.getBoolean(CAPreference.MEI_OPT_OUT_POLLING_FEATURE)?"Enabled":"Disabled").logEvent(getContext());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the steps above, including one from a preference read or an
            // analytics call, ends the run here. Flags set before the throw stay set.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            success[0] = false;
        }

        return success[0] ? Result.SUCCESS : Result.FAILURE;
    }

    /**
     * Schedules the periodic job only when no request with this tag exists. It repeats every 24
     * hours with a 2-hour flex, so each run falls in the last 2 hours of its period, and it has no
     * network or battery requirement.
     */
    public static void scheduleOutlierLevelJob() {
        if (!JobManager.instance().getAllJobRequestsForTag("job_outlier_level_sync").isEmpty()) {
            // Job existed
            return;
        }
        new JobRequest.Builder("job_outlier_level_sync")
                .setPeriodic(TimeUnit.HOURS.toMillis(24), TimeUnit.HOURS.toMillis(2))
                .setUpdateCurrent(true)
                .setRequirementsEnforced(true)
                .build()
                .schedule();
    }

}
