/*
 * Asks the user to make this app the default SMS handler and reports the outcome to the caller
 * through the activity result. onCreate finishes at once with RESULT_OK when the app already holds
 * that role; otherwise it themes the splash layout and wires the skip and next buttons. Next goes
 * through setDefaultSmsApp, whose system request comes back through onActivityResult under code
 * 2354. Every success path ends in finishWithSuccess.
 */
package com.zenrilor.messaging.ui.activities

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import butterknife.BindView
import butterknife.ButterKnife

import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.utils.Utils

class AskDefaultActivity : CACompatActivity() {

    companion object {
        @JvmField
        var TAG: String = AskDefaultActivity::class.java.simpleName
        /**
         * True from the point where onCreate passes the default-app check until onDestroy. The
         * early-return path never sets it.
         */
        var isRunning: Boolean = false
    }

    @JvmField
    @BindView(R.id.root)
    var mBackground: View? = null
    @JvmField
    @BindView(R.id.mei_logo)
    var meiLogo: AppCompatImageView? = null
    @JvmField
    @BindView(R.id.title)
    var title: CATextView? = null
    @JvmField
    @BindView(R.id.skip_button)
    var skipButton: CATextView? = null
    @JvmField
    @BindView(R.id.next_button)
    var nextButton: CATextView? = null
    @JvmField
    @BindView(R.id.bottom_bar)
    var bottomBar: LinearLayoutCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContentView and ButterKnife.bind, so an app that already holds the
        // role finishes without inflating the layout or setting isRunning.
        if (Utils.isDefaultSmsApp(this)) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }

        AskDefaultActivity.isRunning = true
        setContentView(R.layout.activity_splash)
        ButterKnife.bind(this)
        showBackButton(false)
        showToolbar(false)

        mBackground?.setBackgroundColor(ThemeManager.getColor())
        bottomBar?.setBackgroundColor(ColorUtils.darken(ThemeManager.getColor()))
        skipButton?.setTextColor(ThemeManager.getTextOnColorSecondary())
        nextButton?.setTextColor(ThemeManager.getTextOnColorPrimary())

        // Skipping records SKIPPED_DEFAULT_SMS_REQUIREMENT in preferences before returning
        // RESULT_CANCELED.
        skipButton?.setOnClickListener {
            CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        nextButton?.setOnClickListener {
            setDefaultSmsApp()
        }

        title?.textSize = 25f
        // Tints the logo shown at first. animateLogo later swaps in a different drawable and has
        // to apply the tint again.
        val drawable = meiLogo?.drawable
        drawable?.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The logo animation starts 1000 ms after the window attaches and is posted to the main
        // looper, so it touches the views on the UI thread.
        Handler(Looper.getMainLooper()).postDelayed({ animateLogo() }, 1000)
    }

    private fun animateLogo() {
        // let skips the swap if the view was not bound. Only a drawable that implements Animatable
        // is started; any other drawable is shown static.
        meiLogo?.let {
            it.setImageResource(R.drawable.animated_logo_old_new)
            val drawable = it.drawable
            drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
            if (drawable is Animatable) {
                (drawable as Animatable).start()
            }
        }
    }

    private fun finishWithSuccess() {
        setResult(Activity.RESULT_OK)
        // If READ_SMS is granted, establish threads in the background
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // establishThreads runs on a plain background thread that can outlive this activity.
            // It is given applicationContext so the thread does not hold the finishing activity.
            Thread { ContactsDatabase(applicationContext).establishThreads() }.start()
        }
        finish()
    }

    private fun setDefaultSmsApp() {
        // Android 10+ uses RoleManager to set the default SMS app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null RoleManager or an unavailable SMS role falls through to the legacy
            // ACTION_CHANGE_DEFAULT intent below, the same intent used before Android 10.
            val roleManager = getSystemService(RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                    // Already default SMS app
                    Log.d(TAG, "Already holding SMS role, finishing")
                    finishWithSuccess()
                } else {
                    val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                    // All three request paths use 2354, the only request code onActivityResult
                    // acts on.
                    startActivityForResult(intent, 2354)
                }
            } else {
                // Fallback: try legacy intent
                Log.d(TAG, "RoleManager not available, trying legacy method")
                val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
                startActivityForResult(intent, 2354)
            }
        } else {
            // Pre-Android 10 method
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
            startActivityForResult(intent, 2354)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2354) {
            // Invalidate the cache since the default SMS app may have changed
            Utils.invalidateDefaultSmsAppCache()
            // For example, a RESULT_CANCELED from the request while isDefaultSmsApp now returns
            // true still leads to finishWithSuccess.
            if (resultCode == Activity.RESULT_OK) {
                finishWithSuccess()
            } else {
                // Re-check after cache invalidation to avoid false negatives
                if (Utils.isDefaultSmsApp(this)) {
                    finishWithSuccess()
                } else {
                    // Only the result is set here. The activity stays open, so the user can press
                    // next again or skip.
                    setResult(Activity.RESULT_CANCELED)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared here for every instance, including one that finished early in onCreate.
        AskDefaultActivity.isRunning = false
    }
}
