/*
 * Applies an icon change as a background job: the background color name is read from the job's
 * extras and passed with the job's context to ThemeManager.changeIcon, and the job reports success
 * whatever that call does.
 */
package com.zenrilor.messaging.jobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.zenrilor.ThemeManager;

public class ChangeIconColorJob extends Job {

    private int mNewJobId;

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras = params.getExtras();

        // A missing key yields the string "Default".
        String backGroundColor = extras.getString("backGroundColor",
                "Default");

        int foreGroundColor = extras.getInt("foreGroundColor",
                ThemeManager.DEFAULT_COLOR);

        ThemeManager.changeIcon(getContext(), backGroundColor);

        return Result.SUCCESS;
    }

    @Override
    protected void onReschedule(int newJobId) {
        mNewJobId = newJobId;
    }

}
