package com.zenrilor.messaging.ui.autopilot

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.autopilot.AutopilotCalendar
import com.zenrilor.messaging.ui.base.CACompatActivity

/**
 * Shown once before the first scheduling sheet: tells what the autopilot reads from the calendar
 * and asks for calendar access. Either way the onboarding counts as seen; the result is OK only
 * when access was granted.
 */
class AutopilotCalendarOnboardingActivity : CACompatActivity() {

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            AutopilotCalendar.markOnboardingSeen(this)
            setResult(if (granted[Manifest.permission.READ_CALENDAR] == true) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.autopilot_calendar_onboarding_title)
        showBackButton(true)
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt())
            setBackgroundColor(ThemeManager.getBackgroundColor())
        }
        root.addView(AppCompatTextView(this).apply {
            setText(R.string.autopilot_calendar_onboarding_body)
            textSize = 16f
            setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        })
        root.addView(button(R.string.autopilot_calendar_connect, true) {
            permissionLauncher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
        })
        root.addView(button(R.string.autopilot_calendar_not_now, false) {
            AutopilotCalendar.markOnboardingSeen(this)
            setResult(Activity.RESULT_CANCELED)
            finish()
        })
        setContentView(root)
    }

    private fun button(text: Int, primary: Boolean, onClick: () -> Unit) = AppCompatTextView(this).apply {
        val d = resources.displayMetrics.density
        setText(text)
        textSize = 16f
        gravity = Gravity.CENTER
        if (primary) {
            background = GradientDrawable().apply { cornerRadius = 24 * d; setColor(ThemeManager.getColor()) }
            setTextColor(ThemeManager.getTextOnColorPrimary())
        } else {
            setTextColor(ThemeManager.getColor())
        }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * d).toInt())
            .apply { topMargin = (16 * d).toInt() }
        setOnClickListener { onClick() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            AutopilotCalendar.markOnboardingSeen(this)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun intent(context: Context) = Intent(context, AutopilotCalendarOnboardingActivity::class.java)
    }
}
