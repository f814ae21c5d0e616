package com.zenrilor.messaging.ui.autopilot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.autopilot.AutopilotCalendar
import com.zenrilor.messaging.autopilot.CalendlyConnect
import com.zenrilor.messaging.ui.base.CACompatActivity

/**
 * Manages the autopilot's calendar: device calendar access, how much of it every contact's
 * autopilot may use (the global level), and the Calendly booking link.
 */
class AutopilotCalendarSettingsActivity : CACompatActivity() {

    private lateinit var accessRow: AppCompatTextView
    private lateinit var calendlyRow: AppCompatTextView

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.autopilot_calendar_settings_title)
        showBackButton(true)
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * d).toInt()
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(ThemeManager.getBackgroundColor())
        }
        accessRow = row().apply {
            setOnClickListener {
                if (!AutopilotCalendar.isConnected(this@AutopilotCalendarSettingsActivity))
                    permissionLauncher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
            }
        }
        root.addView(accessRow)

        root.addView(header(R.string.autopilot_calendar_level_title))
        val levels = listOf(
            "off" to R.string.autopilot_calendar_level_off,
            "freebusy" to R.string.autopilot_calendar_level_freebusy,
            "context" to R.string.autopilot_calendar_level_context,
            "booking_link" to R.string.autopilot_calendar_level_booking_link,
        )
        val current = AutopilotCalendar.effectiveLevel(this, null)
        root.addView(RadioGroup(this).apply {
            levels.forEach { (level, label) ->
                addView(RadioButton(context).apply {
                    id = android.view.View.generateViewId()
                    setText(label)
                    setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                    isChecked = level == current
                    setOnCheckedChangeListener { _, on -> if (on) AutopilotCalendar.cacheGlobalLevel(context, level) }
                })
            }
        })

        root.addView(header(R.string.autopilot_calendly_title))
        calendlyRow = row().apply { setOnClickListener { onCalendlyTapped() } }
        root.addView(calendlyRow)
        setContentView(root)
        render()
        // The cached Calendly state is shown at once and refreshed from the server behind it.
        Thread {
            CalendlyConnect.refreshAndCache(applicationContext)
            runOnUiThread { if (!isFinishing) render() }
        }.start()
    }

    private fun render() {
        accessRow.setText(
            if (AutopilotCalendar.isConnected(this)) R.string.autopilot_calendar_connected
            else R.string.autopilot_calendar_connect
        )
        val url = CalendlyConnect.cachedSchedulingUrl(this)
        calendlyRow.text = if (CalendlyConnect.cachedConnected(this))
            getString(R.string.autopilot_calendly_connected, url)
        else getString(R.string.autopilot_calendly_connect)
    }

    private fun onCalendlyTapped() {
        val connected = CalendlyConnect.cachedConnected(this)
        Thread {
            if (connected) {
                if (CalendlyConnect.disconnect()) CalendlyConnect.refreshAndCache(applicationContext)
                runOnUiThread { if (!isFinishing) render() }
            } else {
                // The server hands out the OAuth page; the browser finishes the connection and the
                // next refresh picks it up.
                val url = CalendlyConnect.oauthStartUrl() ?: return@Thread
                runOnUiThread { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        if (::accessRow.isInitialized) render()
    }

    private fun row() = AppCompatTextView(this).apply {
        val d = resources.displayMetrics.density
        textSize = 15f
        setTextColor(ThemeManager.getColor())
        setPadding(0, (12 * d).toInt(), 0, (12 * d).toInt())
    }

    private fun header(text: Int) = AppCompatTextView(this).apply {
        val d = resources.displayMetrics.density
        setText(text)
        textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        setPadding(0, (16 * d).toInt(), 0, (4 * d).toInt())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun intent(context: Context) = Intent(context, AutopilotCalendarSettingsActivity::class.java)
    }
}
