/*
 * Hosts the second-number screen. It sets the title and base-class header widgets, then places the
 * fragment that does the work into the container.
 */
package com.zenrilor.messaging.ui.acquire_number

import android.os.Bundle
import com.zenrilor.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AcquireNumberActivity : Hilt_AcquireNumberActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acquire_number_activity)

        showBackButton(true)
        setTitle(getString(R.string.pref_acquire_second_number_title))
        showTokenBalance(true, false)
        showProfileView(false)
        showBallView(false)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing again would discard the restored instance. commitNow applies
        // the transaction at once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, AcquireNumberFragment.newInstance())
                    .commitNow()
        }
    }
}
