/*
 * Handles the result of a request to change the user's account state from settings. On success it
 * records a logout analytics event, resets the fragment's account state, logs the user out and
 * shows a success message. On failure it puts the stored flag and the switch back to logged-in and
 * shows a failure message. Both paths hide the progress dialog and show a five-second snackbar
 * anchored to the fragment's list view.
 */
package com.zenrilor.messaging.ui.settings;

import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.UpdateUserStateResponseListener;

import java.util.Objects;

import java.util.concurrent.TimeUnit;

class SettingsFragment$7 implements UpdateUserStateResponseListener {
    final SettingsFragment fragment;

    SettingsFragment$7(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        SettingsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Mei Account").setAction("Mei Account Logout").setLabel("Settings").build());
        this.fragment.updateUserStateAI(false, false, false, false, null);
        UploadUtil.logout(this.fragment.mContext, "UpdateUserState in SettingsFragment", true);
        this.fragment.mContext.hideProgressDialog();
        // Throws NullPointerException here if the list view is gone, before Snackbar.make gets a
        // null anchor.
        Objects.requireNonNull(this.fragment.mListView);
        // The custom snackbar duration is 5 seconds, which is 5000 ms, cast to int.
        Snackbar.make(this.fragment.mListView, R.string.logout_success, (int) TimeUnit.SECONDS.toMillis(5L)).show();
    }

    @Override
    public void onFailure() {
        // The logout did not take effect, so the stored flag and the switch are set back to
        // logged-in to match.
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
        this.fragment.mMeiLoginStatus.setChecked(true);
        this.fragment.mContext.hideProgressDialog();
        Objects.requireNonNull(this.fragment.mListView);
        Snackbar.make(this.fragment.mListView, R.string.logout_failed, (int) TimeUnit.SECONDS.toMillis(5L)).show();
    }
}
