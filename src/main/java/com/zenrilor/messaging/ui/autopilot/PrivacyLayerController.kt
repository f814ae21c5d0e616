/*
 * Drives a privacy settings screen where six allow/block categories and a calendar sharing level
 * are edited either globally or, when a contact hash is given, for one contact that may inherit
 * the global rules. The init block seeds the working state from local preferences and
 * AutopilotCalendar, renders, then asks the view model for the server config, which overwrites
 * that state and renders again. Every toggle, option click or mode change mutates values,
 * calendarLevel or useGlobal and calls render, which rebuilds every row from that state. Saving
 * turns the state into an MAPrivacyLayerConfig, updates the calendar cache and sends it through
 * the view model; global mode also writes the preferences.
 */
package com.zenrilor.messaging.ui.autopilot

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView

import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.domain.models.autopilot.MAPrivacyLayerConfig
import com.zenrilor.domain.models.autopilot.MAPrivacyRules
import com.zenrilor.messaging.autopilot.AutopilotCalendar
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.views.CASwitch
import com.zenrilor.messaging.ui.views.CATextView

/**
 * Per-contact mode is chosen only by contactHash being non-null and non-empty; contactName is used
 * only in the override banner text.
 */
class PrivacyLayerController(
	context: Context,
	root: View,
	private val viewModel: PrivacyLayerViewModel,
	private val contactHash: String?,
	private val contactName: String?,
) {
	/**
	 * The key ties a category to its entry in values, its preference in prefFor and its field in
	 * both valueOf overloads.
	 */
	private data class Category(val key: String, val titleRes: Int, val summaryRes: Int)

	private val context: Context = context
	/**
	 * List order is the on-screen row order, and the calendar row is inserted directly after the
	 * personal_dates row.
	 */
	private val categories = listOf(
		Category("personal_dates", R.string.privacy_layer_personal_dates_title, R.string.privacy_layer_personal_dates_summary),
		Category("addresses", R.string.privacy_layer_addresses_title, R.string.privacy_layer_addresses_summary),
		Category("financial", R.string.privacy_layer_financial_title, R.string.privacy_layer_financial_summary),
		Category("third_party", R.string.privacy_layer_third_party_title, R.string.privacy_layer_third_party_summary),
		Category("phone_numbers", R.string.privacy_layer_phone_numbers_title, R.string.privacy_layer_phone_numbers_summary),
		Category("opinions", R.string.privacy_layer_opinions_title, R.string.privacy_layer_opinions_summary),
	)

	private val perContact = !contactHash.isNullOrEmpty()

	private val description: CATextView = root.findViewById(R.id.privacy_description)
	private val infoBanner: LinearLayout = root.findViewById(R.id.privacy_info_banner)
	private val infoBannerText: CATextView = root.findViewById(R.id.privacy_info_banner_text)
	private val masterRow: LinearLayout = root.findViewById(R.id.privacy_master_row)
	private val masterSwitch: CASwitch = root.findViewById(R.id.privacy_master_switch)
	private val rows: LinearLayout = root.findViewById(R.id.privacy_rows)
	private val customizeBtn: AppCompatTextView = root.findViewById(R.id.privacy_customize_btn)
	private val resetBtn: AppCompatTextView = root.findViewById(R.id.privacy_reset_btn)
	private val saveBtn: AppCompatTextView = root.findViewById(R.id.privacy_save_btn)

	/**
	 * ARGB colour for the override banner; the hex literal exceeds Int range, so it is a Long and
	 * must be converted.
	 */
	private val amber = 0xFFFFA000.toInt()
	/**
	 * Working copy of category key to allowed, kept in insertion order; toggles write here and
	 * buildConfig reads it, with any absent key treated as false.
	 */
	private val values = LinkedHashMap<String, Boolean>()
	/**
	 * True means the contact inherits the global rules. In global mode nothing sets it false, so
	 * saved configs always carry true.
	 */
	private var useGlobal = true
	/**
	 * Global rules from the last per-contact load; while null, no custom badges or global
	 * references show and resetToGlobal leaves the category values unchanged.
	 */
	private var globalRef: MAPrivacyRules? = null
	private var calendarLevel: String = "freebusy"
	private var globalCalendarLevel: String = "freebusy"
	/**
	 * Order of the four calendar options shown in the editable calendar row.
	 */
	private val calendarLevelKeys = listOf(
		"off",
		"freebusy",
		"context",
		"booking_link",
	)

	/**
	 * Any unrecognised level falls back to the free/busy strings, here and in calendarSummaryRes.
	 */
	private fun calendarTitleRes(level: String): Int = when (level) {
		"off" -> R.string.privacy_calendar_off_title
		"context" -> R.string.privacy_calendar_context_title
		"booking_link" -> R.string.privacy_calendar_booking_title
		else -> R.string.privacy_calendar_freebusy_title
	}

	private fun calendarSummaryRes(level: String): Int = when (level) {
		"off" -> R.string.privacy_calendar_off_summary
		"context" -> R.string.privacy_calendar_context_summary
		"booking_link" -> R.string.privacy_calendar_booking_summary
		else -> R.string.privacy_calendar_freebusy_summary
	}

	/**
	 * Local values are rendered first so the screen is filled before refreshFromServer's callback
	 * replaces them.
	 */
	init {
		// Start from the locally stored preferences until the server answers
		categories.forEach { cat ->
			values[cat.key] = CAPreferences.getBoolean(prefFor(cat.key))
		}
		calendarLevel = if (perContact) {
			AutopilotCalendar.effectiveLevel(context, contactHash)
		} else {
			AutopilotCalendar.effectiveLevel(context, null)
		}
		// The global level is read separately so override mode can compare the contact's level
		// against it.
		globalCalendarLevel = AutopilotCalendar.effectiveLevel(context, null)
		// mutate keeps the tint on this button's drawable instead of on a drawable shared with
		// other views.
		saveBtn.background?.mutate()?.setTint(ThemeManager.color)
		saveBtn.setTextColor(ThemeManager.textOnColorPrimary)
		saveBtn.setOnClickListener { onSave() }

		if (!perContact) {
			description.visibility = View.VISIBLE
			description.setText(R.string.privacy_global_description)
		} else {
			description.visibility = View.GONE
		}
		customizeBtn.setTextColor(ThemeManager.color)
		// Switches to override mode locally without saving; values still hold the inherited
		// settings, so editing starts from them.
		customizeBtn.setOnClickListener {
			useGlobal = false
			render()
		}
		resetBtn.setTextColor(ThemeManager.textOnBackgroundSecondary)
		resetBtn.setOnClickListener { resetToGlobal() }

		render()
		refreshFromServer()
	}

	/**
	 * Any key other than the first five maps to the opinions preference.
	 */
	private fun prefFor(key: String): CAPreference = when (key) {
		"personal_dates" -> CAPreference.AUTOPILOT_PRIVACY_PERSONAL_DATES
		"addresses" -> CAPreference.AUTOPILOT_PRIVACY_ADDRESSES
		"financial" -> CAPreference.AUTOPILOT_PRIVACY_FINANCIAL
		"third_party" -> CAPreference.AUTOPILOT_PRIVACY_THIRD_PARTY
		"phone_numbers" -> CAPreference.AUTOPILOT_PRIVACY_PHONE_NUMBERS
		else -> CAPreference.AUTOPILOT_PRIVACY_OPINIONS
	}

	/**
	 * Reads one category from the global rules; unknown keys fall through to opinions, as in the
	 * config overload below.
	 */
	private fun valueOf(rules: MAPrivacyRules, key: String): Boolean = when (key) {
		"personal_dates" -> rules.personalDates
		"addresses" -> rules.addresses
		"financial" -> rules.financial
		"third_party" -> rules.thirdParty
		"phone_numbers" -> rules.phoneNumbers
		else -> rules.opinions
	}

	private fun valueOf(cfg: MAPrivacyLayerConfig, key: String): Boolean = when (key) {
		"personal_dates" -> cfg.personalDates
		"addresses" -> cfg.addresses
		"financial" -> cfg.financial
		"third_party" -> cfg.thirdParty
		"phone_numbers" -> cfg.phoneNumbers
		else -> cfg.opinions
	}

	private fun refreshFromServer() {
		// A null config keeps the locally seeded state. When a contact inherits and cfg.global is
		// present, values come from the global rules; otherwise they come from the contact's own
		// fields.
		viewModel.loadConfig(contactHash) { cfg ->
			if (cfg == null) return@loadConfig
			if (perContact) {
				useGlobal = cfg.useGlobal
				globalRef = cfg.global
				val ref = if (useGlobal) cfg.global else null
				categories.forEach { cat ->
					values[cat.key] = ref?.let { valueOf(it, cat.key) } ?: valueOf(cfg, cat.key)
				}
				// If the server sends no global block, the contact's own level stands in as the
				// global reference, so no calendar badge appears.
				globalCalendarLevel = cfg.global?.calendar ?: cfg.calendar
				calendarLevel = if (useGlobal) globalCalendarLevel else cfg.calendar
			} else {
				categories.forEach { cat -> values[cat.key] = valueOf(cfg, cat.key) }
				calendarLevel = cfg.calendar
				globalCalendarLevel = cfg.calendar
			}
			// Aligns the local calendar cache with what the server returned before drawing.
			updateCalendarCache()
			render()
		}
	}

	/**
	 * An inheriting contact caches null for its level. The non-null assertion holds because
	 * perContact requires a non-empty hash.
	 */
	private fun updateCalendarCache() {
		if (perContact) {
			val effective = if (useGlobal) null else calendarLevel
			AutopilotCalendar.cacheContactLevel(context, contactHash!!, effective)
		} else {
			AutopilotCalendar.cacheGlobalLevel(context, calendarLevel)
		}
	}

	/**
	 * Truncates toward zero; at density 2.75, dp(14) is 38.5 and becomes 38.
	 */
	private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

	// ─── Rendering ───

	private fun render() {
		// Each render discards all rows and builds them again from the current state.
		rows.removeAllViews()
		// Global mode hides every per-contact control and shows editable rows with no global
		// comparison.
		if (!perContact) {
			infoBanner.visibility = View.GONE
			masterRow.visibility = View.GONE
			customizeBtn.visibility = View.GONE
			resetBtn.visibility = View.GONE
			saveBtn.visibility = View.VISIBLE
			renderCategoryRows(inherited = false, override = false)
			return
		}

		masterRow.visibility = View.VISIBLE
		// Clearing the listener first stops the programmatic isChecked assignment from firing
		// resetToGlobal or render.
		masterSwitch.setOnCheckedChangeListener(null)
		masterSwitch.isChecked = useGlobal
		// Checking the switch saves straight away through resetToGlobal; unchecking only enters
		// override mode locally, and nothing is sent until Save.
		masterSwitch.setOnCheckedChangeListener { _, checked ->
			if (checked) {
				resetToGlobal()
			} else {
				useGlobal = false
				render()
			}
		}

		infoBanner.visibility = View.VISIBLE
		// Inheriting: read-only rows and only the customize button, with neither Save nor reset.
		if (useGlobal) {
			tintBanner(ThemeManager.color)
			infoBannerText.text = context.getString(R.string.privacy_contact_info_use_global)
			infoBannerText.setTextColor(ThemeManager.color)
			renderCategoryRows(inherited = true, override = false)
			customizeBtn.visibility = View.VISIBLE
			resetBtn.visibility = View.GONE
			saveBtn.visibility = View.GONE
		} else {
			tintBanner(amber)
			// A null or blank contact name is passed to the format string as an empty string.
			infoBannerText.text = context.getString(
				R.string.privacy_contact_override_info, contactName?.takeIf { it.isNotBlank() } ?: "",
			)
			infoBannerText.setTextColor(amber)
			renderCategoryRows(inherited = false, override = true)
			customizeBtn.visibility = View.GONE
			resetBtn.visibility = View.VISIBLE
			saveBtn.visibility = View.VISIBLE
		}
	}

	private fun renderCategoryRows(inherited: Boolean, override: Boolean) {
		categories.forEach { cat ->
			if (inherited) addInheritedRow(cat) else addToggleRow(cat, override)
			if (cat.key == "personal_dates") {
				addCalendarRow(inherited, override)
			}
		}
	}

	// ─── Calendar privacy row ───

	private fun addCalendarRow(inherited: Boolean, override: Boolean) {
		// Builds the calendar card: a title and summary, then either the current level as text
		// (inherited) or one selectable option per level.
		val accent = ThemeManager.color
		val row = LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundResource(R.drawable.bg_segment_track)
			setPadding(dp(14), dp(12), dp(14), dp(12))
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
			).apply { bottomMargin = dp(12) }
			if (inherited) alpha = 0.9f
		}

		val infoRow = LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
		}

		val textCol = LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
		}
		val titleRow = LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
		}
		titleRow.addView(title(context.getString(R.string.privacy_calendar_title)))
		// The custom badge appears only in override mode when the contact's level differs from the
		// global level.
		if (override && globalCalendarLevel != calendarLevel) {
			titleRow.addView(customBadge())
		}
		textCol.addView(titleRow)
		textCol.addView(TextView(context).apply {
			textSize = 12f
			setTextColor(ThemeManager.textOnBackgroundSecondary)
			// In override mode the summary names the global level; otherwise it shows the generic
			// calendar summary.
			text = if (override) {
				context.getString(R.string.privacy_calendar_global_ref,
					context.getString(calendarTitleRes(globalCalendarLevel)))
			} else {
				context.getString(R.string.privacy_calendar_summary)
			}
		})
		infoRow.addView(textCol)
		row.addView(infoRow)

		// Read-only mode shows only the effective level's title and stops before building any
		// options.
		if (inherited) {
			row.addView(TextView(context).apply {
				text = context.getString(calendarTitleRes(calendarLevel))
				textSize = 12.5f
				setTextColor(accent)
				setPadding(0, dp(6), 0, 0)
			})
			rows.addView(row)
			return
		}

		val optionsCol = LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(0, dp(8), 0, 0)
		}
		calendarLevelKeys.forEach { level ->
			optionsCol.addView(calendarOption(level, override, accent))
		}
		row.addView(optionsCol)
		rows.addView(row)
	}

	private fun calendarOption(level: String, override: Boolean, accent: Int): View {
		// Exactly one option is selected when calendarLevel is one of the four keys; an unknown
		// level leaves none selected.
		val selected = calendarLevel == level
		val opt = LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			setPadding(dp(10), dp(10), dp(10), dp(10))
			background = GradientDrawable().apply {
				cornerRadius = dp(10).toFloat()
				if (selected) {
					setColor(ThemeManager.adjustAlpha(accent, 0.12f))
					setStroke(dp(2), accent)
				} else {
					setColor(ThemeManager.adjustAlpha(ThemeManager.textOnBackgroundSecondary, 0.06f))
				}
			}
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
			).apply { bottomMargin = dp(8) }
		}

		opt.addView(ImageView(context).apply {
			setImageResource(if (selected) R.drawable.radio_flat_selected else R.drawable.radio_flat_regular)
			imageTintList = ColorStateList.valueOf(
				if (selected) accent else ThemeManager.textOnBackgroundSecondary,
			)
			layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(12) }
		})

		val col = LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
		}
		val titleRow = LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
		}
		titleRow.addView(title(context.getString(calendarTitleRes(level))).apply {
			textSize = 14f
			if (selected) setTextColor(accent)
		})
		// Global mode tags free/busy as the default. Override mode tags whichever option matches
		// the global level, for example context when globalCalendarLevel is context.
		if (!override && level == "freebusy") {
			titleRow.addView(miniTag(
				context.getString(R.string.privacy_calendar_badge_default),
				accent,
			))
		} else if (override && level == globalCalendarLevel) {
			titleRow.addView(miniTag(
				context.getString(R.string.privacy_calendar_global_tag),
				ThemeManager.textOnBackgroundSecondary,
			))
		}
		col.addView(titleRow)
		col.addView(TextView(context).apply {
			textSize = 11.5f
			setTextColor(ThemeManager.textOnBackgroundSecondary)
			text = context.getString(calendarSummaryRes(level))
		})
		opt.addView(col)
		// Selecting only changes local state and redraws; the level is sent by Save or reset.
		opt.setOnClickListener {
			calendarLevel = level
			render()
		}
		return opt
	}

	/**
	 * Small pill label; the very large corner radius rounds its ends fully whatever the text
	 * height.
	 */
	private fun miniTag(text: String, color: Int): AppCompatTextView =
		AppCompatTextView(context).apply {
			this.text = text
			textSize = 9.5f
			setTextColor(color)
			setPadding(dp(6), dp(1), dp(6), dp(1))
			background = GradientDrawable().apply {
				cornerRadius = dp(999).toFloat()
				setColor(ThemeManager.adjustAlpha(color, 0.14f))
			}
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
			).apply { marginStart = dp(7) }
		}

	private fun tintBanner(color: Int) {
		// mutate applies the translucent tint to the banner's own drawable only.
		infoBanner.background?.mutate()?.setTint(ThemeManager.adjustAlpha(color, 0.14f))
	}

	/**
	 * Card container shared by toggle and read-only category rows.
	 */
	private fun rowCard(): LinearLayout {
		return LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			setBackgroundResource(R.drawable.bg_segment_track)
			setPadding(dp(14), dp(12), dp(14), dp(12))
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
			).apply { bottomMargin = dp(12) }
		}
	}

	private fun title(text: String): TextView {
		return TextView(context).apply {
			this.text = text
			textSize = 14.5f
			setTextColor(ThemeManager.textOnBackgroundPrimary)
		}
	}

	/**
	 * showGlobalRef is true in override mode. Example: global financial false and values financial
	 * true gives a custom badge and the blocked-globally text under the title.
	 */
	private fun addToggleRow(cat: Category, showGlobalRef: Boolean) {
		val row = rowCard()

		val textCol = LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
		}
		val titleRow = LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
		}
		titleRow.addView(title(context.getString(cat.titleRes)))
		val gval = globalRef?.let { valueOf(it, cat.key) }
		// Without loaded global rules gval is null, so differs stays false and no badge is shown.
		val differs = gval != null && gval != values[cat.key]
		if (showGlobalRef && differs) titleRow.addView(customBadge())
		textCol.addView(titleRow)
		textCol.addView(TextView(context).apply {
			textSize = 12f
			setTextColor(ThemeManager.textOnBackgroundSecondary)
			text = if (showGlobalRef && gval != null) {
				context.getString(
					if (gval) R.string.privacy_global_ref_allowed else R.string.privacy_global_ref_blocked,
				)
			} else {
				context.getString(cat.summaryRes)
			}
		})
		row.addView(textCol)

		val toggle = CASwitch(context).apply {
			isChecked = values[cat.key] ?: false
			// Only override mode re-renders on toggle, to refresh the custom badge; in global mode
			// the switch keeps its own checked state.
			setOnCheckedChangeListener { _, checked ->
				values[cat.key] = checked
				if (showGlobalRef) render()
			}
		}
		row.addView(toggle)
		rows.addView(row)
	}

	/**
	 * Dimmed read-only row showing the inherited allowed/blocked state, where a missing value
	 * counts as blocked.
	 */
	private fun addInheritedRow(cat: Category) {
		val row = rowCard()
		row.alpha = 0.75f

		row.addView(title(context.getString(cat.titleRes)).apply {
			layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
			textSize = 14f
		})

		val value = values[cat.key] ?: false
		row.addView(TextView(context).apply {
			text = context.getString(
				if (value) R.string.privacy_value_allowed else R.string.privacy_value_blocked,
			)
			textSize = 12.5f
			setTextColor(
				if (value) ThemeManager.color
				else ThemeManager.textOnBackgroundSecondary,
			)
		})
		rows.addView(row)
	}

	private fun customBadge(): AppCompatTextView {
		return AppCompatTextView(context).apply {
			text = context.getString(R.string.privacy_badge_custom)
			textSize = 10f
			setTextColor(ThemeManager.color)
			setPadding(dp(7), dp(2), dp(7), dp(2))
			background = GradientDrawable().apply {
				cornerRadius = dp(999).toFloat()
				setColor(ThemeManager.adjustAlpha(ThemeManager.color, 0.14f))
			}
			layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
			).apply { marginStart = dp(7) }
		}
	}

	// ─── Save / persist ───

	private fun buildConfig(): MAPrivacyLayerConfig {
		// Absent keys become false, so a category missing from values is saved as blocked.
		return MAPrivacyLayerConfig(
			personalDates = values["personal_dates"] ?: false,
			addresses = values["addresses"] ?: false,
			financial = values["financial"] ?: false,
			thirdParty = values["third_party"] ?: false,
			phoneNumbers = values["phone_numbers"] ?: false,
			opinions = values["opinions"] ?: false,
			calendar = calendarLevel,
			useGlobal = useGlobal,
		)
	}

	/**
	 * Only global settings go to local preferences, which are the values init reads back on the
	 * next open.
	 */
	private fun persist() {
		if (perContact) return
		categories.forEach { cat ->
			CAPreferences.setBoolean(prefFor(cat.key), values[cat.key] ?: false)
		}
	}

	/**
	 * The saved toast appears at once; the server outcome is reported only through the failure
	 * toast in saveToServer.
	 */
	private fun onSave() {
		persist()
		saveToServer()
		Toast.makeText(context, R.string.privacy_layer_save, Toast.LENGTH_SHORT).show()
	}

	/**
	 * Forces inheritance, copies the global rules into values when they are known, and saves
	 * immediately with useGlobal true.
	 */
	private fun resetToGlobal() {
		useGlobal = true
		globalRef?.let { ref ->
			categories.forEach { cat -> values[cat.key] = valueOf(ref, cat.key) }
		}
		calendarLevel = globalCalendarLevel
		saveToServer()
		render()
	}

	private fun saveToServer() {
		// The calendar cache is written before the request, so it reflects the new level even when
		// the save fails.
		updateCalendarCache()
		viewModel.saveConfig(buildConfig(), contactHash) { success ->
			if (!success) {
				// Posting to the main looper shows the failure toast on the main thread whatever
				// thread delivers the callback.
				Handler(Looper.getMainLooper()).post {
					Toast.makeText(
						context.applicationContext,
						R.string.autopilot_save_failed,
						Toast.LENGTH_SHORT,
					).show()
				}
			}
		}
	}
}
