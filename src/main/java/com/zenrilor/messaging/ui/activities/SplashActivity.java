/*
 * Shows the splash layout without a toolbar for two seconds, then opens MainActivity and closes
 * itself. setupMain schedules showMain on a Handler. Both showMain and onStop set SPLASH_SEEN, so
 * the flag is stored whether the timer ends the splash or the activity is stopped first.
 */
package com.zenrilor.messaging.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.slidingtab.LabelsPrefetch;

public class SplashActivity extends CACompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        showToolbar(false);
        setupMain();
    }

    public void setupMain(){
        // The labels are read while the splash shows, so the main screen's tabs get them at once.
        LabelsPrefetch.INSTANCE.start(this);
        // The no-argument Handler binds to the Looper of the current thread, which here is the
        // main thread, so showMain runs on the UI thread after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showMain();
            }
        },2000);
    }

    public void showMain(){
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
        CAPreferences.setBoolean(CAPreference.SPLASH_SEEN,true);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CAPreferences.setBoolean(CAPreference.SPLASH_SEEN,true);
    }
}
