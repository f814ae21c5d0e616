/*
 * Drives the advanced-message panel of a compose view. It binds the panel's widgets from the
 * ComposeViewBase it is given, hooks up the bottom sheet, and keeps the panel's colours in step
 * with the theme and background preferences. init sets up the sheet and colours, and
 * initializeAdvancedLayout wires the date and time pickers, SIM buttons, message-type radio group
 * and relative-delay spinner. Choices made here are written back into the root view's shared
 * calendar, the ComposeViewBase companion flags hasChangedAdvDate and hasChangedAdvTimer, the
 * advanced indicator and setAdvancedMessage; cancelAdvancedFeatures clears them again.
 * toggleRevealAdvancedLayout opens and closes the panel with a circular reveal and tracks which
 * state it is in through the root view's isAdvancedOpen flag.
 */
package com.zenrilor.messaging.ui.views

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.CompoundButtonCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.ui.adapter.RelativeTimesListAdapter
import com.zenrilor.messaging.ui.views.ComposeViewBase.Companion.hasChangedAdvDate
import com.zenrilor.messaging.ui.views.ComposeViewBase.Companion.hasChangedAdvTimer
import com.zenrilor.messaging.utils.DateFormatter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Locale
import kotlin.math.hypot

class AdvancedView(val rootView: ComposeViewBase?) {
    /**
     * advancedLayout is the only binding that stays nullable; the ones below use !!, so their
     * first read throws if rootView is null or the id is not in its hierarchy. Each lookup is
     * lazy, so it happens once, on first access, and the view is then cached.
     */
    val advancedLayout by lazy { rootView?.findViewById<ConstraintLayout>(R.id.advancedLayout) }
    val dateTextView by lazy { rootView?.findViewById<MAEditText>(R.id.advDate)!! }
    val timeTextView by lazy { rootView?.findViewById<MAEditText>(R.id.advTime)!! }
    val dateInputLayout by lazy { rootView?.findViewById<TextInputLayout>(R.id.dateLayout)!! }
    val timeInputLayout by lazy { rootView?.findViewById<TextInputLayout>(R.id.timeLayout)!! }
    val timeImageView by lazy { rootView?.findViewById<ImageView>(R.id.timeImageButton)!!}
    val dateImageView by lazy { rootView?.findViewById<ImageView>(R.id.dateImageButton)!!}
    val advTextView by lazy { rootView?.findViewById<CATextView>(R.id.advText)!!}
    val relativeTimeLabel by lazy { rootView?.findViewById<CATextView>(R.id.relativeTime)!!}
    val advSpinner by lazy { rootView?.findViewById<AppCompatSpinner>(R.id.relative_time_spinner)!!}
    val closeAdvancedButton by lazy { rootView?.findViewById<AppCompatImageButton>(R.id.closeButton)!!}
    val cancelAdvancedButton by lazy { rootView?.findViewById<AppCompatButton>(R.id.cancel_button)!! }
    val radioGroup by lazy { rootView?.findViewById<RadioGroup>(R.id.messageTypeRadioGroup)!! }
    val scheduledRadioButton by lazy { rootView?.findViewById<AppCompatRadioButton>(R.id.scheduledRadioButton)!! }
    val expiringRadioButton by lazy { rootView?.findViewById<AppCompatRadioButton>(R.id.expiringRadioButton)!! }
    val disappearingRadioButton by lazy { rootView?.findViewById<AppCompatRadioButton>(R.id.disappearingRadioButton)!! }
    val sim1 by lazy { rootView?.findViewById<Button>(R.id.sim1_button)!! }
    val sim2 by lazy { rootView?.findViewById<Button>(R.id.sim2_button)!! }

    /**
     * Holds whatever setupBottomSheet returned in init; it stays null until init runs.
     */
    private var sheetBehavior: BottomSheetBehavior<*>? = null

    /**
     * Wires the bottom sheet and the two panel buttons, starts the panel hidden, and registers
     * theme and background blocks that recolour the panel's widgets.
     */
    fun init() {
        sheetBehavior = rootView.setupBottomSheet(rootView?.linearLayout,
                rootView?.messageEditText, rootView?.messageEditTextFake, rootView?.dragBar, rootView?.upperInputLayout, rootView?.imageLayout, advancedLayout,
                attachmentLayout = rootView?.attatchmentLayout,
                extraLayoutWrapper = rootView?.extra_layout_wrapper,
                quickAttachmentToggle = rootView?.quickAttachmentToggle,
                sendButton = rootView?.sendButton)

        // The panel starts hidden; toggleRevealAdvancedLayout makes it visible again before
        // animating.
        advancedLayout?.visibility = View.GONE

        closeAdvancedButton.setOnClickListener {
            toggleRevealAdvancedLayout()
        }
        cancelAdvancedButton.setOnClickListener {
            // Cancel clears the advanced state first and then closes the panel through the same
            // toggle the close button uses, so closing with the close button alone keeps any
            // choices made.
            cancelAdvancedFeatures()
            toggleRevealAdvancedLayout()
        }

        // Tints the icons, radio buttons, input hints and relative-time label with the current
        // theme colour; the block is registered against this object under the THEME preference.
        LiveViewManager.registerView(CAPreference.THEME, this) {
            closeAdvancedButton.drawable.setColorFilter(
                    ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            timeImageView.drawable.setColorFilter(
                    ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            dateImageView.drawable.setColorFilter(
                    ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)

            CompoundButtonCompat.setButtonTintList(expiringRadioButton, ThemeManager.getPressedThemedColorSelector())
            CompoundButtonCompat.setButtonTintList(disappearingRadioButton, ThemeManager.getPressedThemedColorSelector())
            CompoundButtonCompat.setButtonTintList(scheduledRadioButton, ThemeManager.getPressedThemedColorSelector())

            ThemeManager.setUpperHintColor(dateInputLayout, ThemeManager.getColor())
            ThemeManager.setUpperHintColor(timeInputLayout, ThemeManager.getColor())

            relativeTimeLabel.setTextColor(ThemeManager.getColor())

        }

        LiveViewManager.registerView(CAPreference.BACKGROUND, this) {

            // Picks a panel background from the theme and neutral bubble colours by taking the
            // first entry returned by getTheBestBackgroundContrast, then uses its darkness to
            // choose the primary text colour for the labels laid over it.
            val color = Color.parseColor(ColorUtils.getTheBestBackgroundContrast(
                    ThemeManager.getColorString(ThemeManager.getColor()),
                    ThemeManager.getColorString(ThemeManager.getNeutralBubbleColor())
            )[0] as String)
            val dark = ColorUtils.isDark(color)

            closeAdvancedButton.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            advancedLayout?.background?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)


            // Each of the five text colours below is the same choice: the dark primary text
            // resource when the background is dark, the light one otherwise. It is null only when
            // rootView or its context is missing, and then that widget's colour is left unchanged.
            val expiringTextColor = if (dark) {
                rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)
            } else {
                rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)
            }
            expiringTextColor?.let {
                expiringRadioButton.setTextColor(it)
            }

            val disappearingTextColor = if (dark) {
                rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)
            } else {
                rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)
            }
            disappearingTextColor?.let {
                disappearingRadioButton.setTextColor(it)
            }

            val scheduledTextColor = if (dark) {
                rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)
            } else {
                rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)
            }
            scheduledTextColor?.let {
                scheduledRadioButton.setTextColor(it)
            }


            val dateTextColor = if (dark) {
                rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)
            } else {
                rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)
            }
            dateTextColor?.let {
                dateTextView.setTextColor(it)
            }

            val timeTextColor = if (dark) {
                rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)

            } else {
                rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)

            }
            timeTextColor?.let {
                timeTextView.setTextColor(it)
            }

            // Hints take the background colour itself rather than a text colour.
            dateTextView.setHintTextColor(color)
            timeTextView.setHintTextColor(color)

            dateTextView.supportBackgroundTintList = ThemeManager.getEditTextOnColorThemed(dark)
            timeTextView.supportBackgroundTintList = ThemeManager.getEditTextOnColorThemed(dark)

            // An inputType of 0 (TYPE_NULL) keeps the keyboard from editing these fields, so date
            // and time change only through the picker dialogs opened on click.
            dateTextView.inputType = 0
            timeTextView.inputType = 0


        }

    }

    /**
     * Returns null before init has run.
     */
    fun getSheetBehavior(): BottomSheetBehavior<*>? {
        return sheetBehavior
    }

    /**
     * Both flags live in ComposeViewBase's companion, so clearing them here is seen by every
     * reader of them, not just this panel; the indicator is hidden and the root view is told there
     * is no advanced message.
     */
    fun cancelAdvancedFeatures() {
        hasChangedAdvDate = false
        hasChangedAdvTimer = false
        rootView?.advancedIndicator?.visibility = View.INVISIBLE
        rootView?.setAdvancedMessage(false)
    }

    /**
     * Resets the shared calendar to the current moment and fills both fields from it, then wires
     * the SIM buttons, radio group, spinner and pickers. Calling it again replaces all these
     * listeners and resets any chosen date back to now.
     */
    fun initializeAdvancedLayout() {
        // defaults of the date and time
        rootView?.myCalendar = Calendar.getInstance()
        dateTextView.setText(DateFormatter
                .getAdvFeatureTimeStamp(rootView?.context, rootView?.myCalendar))
        dateTextView.setHintTextColor(ThemeManager.getColor())

        // "hh:mm aa" gives 12-hour time with a marker, so 14:05 shows as 02:05 PM in an English
        // locale; this uses the device locale, while the time picker callback below uses
        // Locale.US.
        val sdf: DateFormat = SimpleDateFormat("hh:mm aa", Locale.getDefault())
        timeTextView.setText(sdf.format(rootView?.myCalendar?.time))
        timeTextView.setHintTextColor(ThemeManager.getColor())

        // Three SIM setups: with other subscriptions the buttons map to slots 0 and 1; otherwise,
        // with a virtual subscription and the second-number preference on, they map to the default
        // SIM and the second number; otherwise both buttons are hidden.
        if (rootView?.context?.let {context -> SubscriptionUtils.hasOtherSubscriptions(context)} == true) {
            sim1.setOnClickListener {
                // Looks up the active subscription in slot 0, saves its id under pref_key_sub_id
                // in the conversation prefs when there are any, and passes the same id to the
                // subscription view and the fragment.
                val subscriptionId = (rootView?.context?.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager).getActiveSubscriptionInfoForSimSlotIndex(0).subscriptionId

                if (rootView?.mConversationPrefs != null) {
                    rootView?.mConversationPrefs?.putInt("pref_key_sub_id", subscriptionId)
                }
                rootView?.subscriptionView?.setSubscriptionId(subscriptionId)
                rootView?.mFragment?.activateThisSim(subscriptionId)
            }
            sim2.setOnClickListener {
                // Same steps as sim1, for slot index 1.
                val subscriptionId = (rootView?.context?.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager).getActiveSubscriptionInfoForSimSlotIndex(1).subscriptionId

                if (rootView?.mConversationPrefs != null) {
                    rootView?.mConversationPrefs?.putInt("pref_key_sub_id", subscriptionId)
                }
                rootView?.subscriptionView?.setSubscriptionId(subscriptionId)
                rootView?.mFragment?.activateThisSim(subscriptionId)
            }
        } else if (SubscriptionUtils.hasVirtualSubscription() &&
                CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)) {
            sim1.setOnClickListener {
                rootView?.activateDefaultSim()
            }
            // The second button is relabelled for the second-number path.
            sim2.text = "SIMV"
            sim2.setOnClickListener {
                rootView?.activateSecondNumber()
            }
        } else {
            sim1.visibility =  View.GONE
            sim2.visibility =  View.GONE
        }


        // Selecting expiring, disappearing, expiring, disappearing and then scheduled
        // in a row unlocks THEORETICAL_UNLOCKED.
        radioGroup.setOnCheckedChangeListener(object:RadioGroup.OnCheckedChangeListener {
            // The five flags record progress through the sequence; lastRadioChecked starts at 100,
            // the scheduled id, matching the button that is checked at start.
            private var firstStepDone = false
            private var secondStepDone = false
            private var thirdStepDone = false
            private var fourthStepDone = false
            private var fifthStepDone = false
            private var lastRadioChecked = 100

            @SuppressLint("SetTextI18n")
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Disappearing sets step two when coming from expiring after step one, or step
                // four when coming from expiring after step three. Trace: 100 to 101 sets one, 101
                // to 102 sets two, 102 to 101 sets three, and 101 to 102 then fails the first test
                // because two is already set, so it sets four.
                if (checkedId == 102) {
                    if (lastRadioChecked == 101 && !secondStepDone && firstStepDone) {
                        secondStepDone = true
                    } else if (lastRadioChecked == 101 && !fourthStepDone && thirdStepDone) {
                        fourthStepDone = true
                    } else {
                        firstStepDone = false
                        secondStepDone = false
                        thirdStepDone = false
                        fourthStepDone = false
                        fifthStepDone = false
                    }
                    advTextView.visibility = View.VISIBLE
                    advTextView.text = rootView?.context?.getString(R.string.disappearing_help)

                    dateTextView.isEnabled = false
                    dateTextView.setTextColor(Color.GRAY)
                    timeTextView.isEnabled = false
                    timeTextView.setTextColor(Color.GRAY)
                } else {

                    if (checkedId == 100) {

                        // Only this last step writes THEORETICAL_UNLOCKED; an empty message box
                        // gets the congratulation text, while existing text is set back onto the
                        // field unchanged.
                        if (lastRadioChecked == 102 && !fifthStepDone && fourthStepDone) {
                            fifthStepDone = true
                            CAPreferences.setBoolean(CAPreference.THEORETICAL_UNLOCKED, true)
                            if (rootView?.messageEditText?.text.toString().isEmpty()) {
                                rootView?.messageEditText?.setText(rootView?.context?.getString(R.string.congrats_theoretical_unlocked))
                            } else {
                                rootView?.messageEditText?.setText(rootView?.messageEditText?.text)
                            }
                        } else {
                            firstStepDone = false
                            secondStepDone = false
                            thirdStepDone = false
                            fourthStepDone = false
                            fifthStepDone = false
                        }
                        advTextView.visibility = View.VISIBLE
                        advTextView.text = rootView?.context?.getString(R.string.scheduled_help)
                    } else {

                        // Expiring sets step one only when coming from scheduled with step one not
                        // yet done, or step three when coming from disappearing after step two;
                        // scheduled to expiring while step one is still set falls through to the
                        // reset.
                        if (lastRadioChecked == 100 && !firstStepDone) {                                firstStepDone = true
                        } else if (lastRadioChecked == 102 && secondStepDone) {
                            thirdStepDone = true
                        } else {
                            firstStepDone = false
                            secondStepDone = false
                            thirdStepDone = false
                            fourthStepDone = false
                            fifthStepDone = false
                        }

                        advTextView.visibility = View.VISIBLE
                        advTextView.text = rootView?.context?.getString(R.string.expiring_help)
                    }
                    dateTextView.isEnabled = true
                    // Same background colour choice as the BACKGROUND block, so the re-enabled
                    // fields get the text colour that suits the panel instead of the grey set for
                    // disappearing.
                    val color = Color.parseColor(
                        ColorUtils.getTheBestBackgroundContrast(
                            ThemeManager.getColorString(
                                ThemeManager.getColor()
                            ),
                            ThemeManager.getColorString(ThemeManager.getNeutralBubbleColor())
                        )[0] as String
                    )
                    val dark = ColorUtils.isDark(color)
                    val dateTextColor = if (dark) {
                        rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)
                    } else {
                        rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)
                    }
                    dateTextColor?.let {
                        dateTextView.setTextColor(it)
                    }

                    timeTextView.isEnabled = true
                    val timeTextColor = if (dark) {
                        rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)
                    } else {
                        rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)
                    }
                    timeTextColor?.let {
                        timeTextView.setTextColor(it)
                    }
                }
                // Recorded after every change so the next call can tell which button was left.
                lastRadioChecked = checkedId
            }
        })

        // The checkedId tests above depend on these ids replacing the layout ids; the lazy
        // properties already hold the views, so they are unaffected. If the scheduled button was
        // not already checked, checking it here, after the listener is attached, runs the 100
        // branch and shows the scheduled help text.
        scheduledRadioButton.id = 100
        scheduledRadioButton.isChecked = true
        expiringRadioButton.id = 101
        disappearingRadioButton.id = 102


        // 50 is in pixels.
        advSpinner.minimumHeight = 50
        // The entries come from the drunk_delay_array resource; below, position 0 clears
        // hasChangedAdvTimer and any other position sets it.
        val relativeTimes = ArrayList(Arrays.asList(*rootView?.context?.resources?.getStringArray(R.array.drunk_delay_array)!!))
        val adapter: ArrayAdapter<String>? = rootView?.context?.let { it1 ->
            RelativeTimesListAdapter(
                    it1, android.R.layout.simple_spinner_item, relativeTimes)
        }
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        advSpinner.adapter = adapter
        advSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Any entry but the first sets the timer flag, disables and greys the date and
                // time fields and icons, and shows the indicator; the first entry re-enables the
                // fields with the background-based text colour and hides the indicator again.
                if (position != 0) {
                    hasChangedAdvTimer = true
                    dateTextView.isEnabled = false
                    dateImageView.isEnabled = false
                    dateTextView.setTextColor(Color.GRAY)
                    timeTextView.isEnabled = false
                    timeImageView.isEnabled = false
                    timeTextView.setTextColor(Color.GRAY)

                    rootView?.advancedIndicator?.visibility = View.VISIBLE
                    rootView?.setAdvancedMessage(true)
                } else {
                    hasChangedAdvTimer = false
                    dateTextView.isEnabled = true
                    val color = Color.parseColor(ColorUtils.getTheBestBackgroundContrast(
                            ThemeManager.getColorString(ThemeManager.getColor()),
                            ThemeManager.getColorString(ThemeManager.getNeutralBubbleColor())
                    )[0] as String)
                    val dark = ColorUtils.isDark(color)
                    val dateTextColor = if (dark) {
                        rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)
                    } else {
                        rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)
                    }
                    dateTextColor?.let {
                        dateTextView.setTextColor(it)
                    }

                    timeImageView.isEnabled = true
                    timeTextView.isEnabled = true
                    val timeTextColor = if (dark) {
                        rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary)
                    } else {
                        rootView?.context?.resources?.getColor(R.color.theme_light_text_primary)
                    }
                    timeTextColor?.let {
                        timeTextView.setTextColor(it)
                    }
                    rootView?.advancedIndicator?.visibility = View.INVISIBLE
                    rootView?.setAdvancedMessage(false)
                }
            }
            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        // Writes the picked year, month and day into the shared calendar, leaving its time of day
        // as it was, and redisplays the date through DateFormatter.
        val date = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                rootView?.myCalendar?.set(Calendar.YEAR, year)
                rootView?.myCalendar?.set(Calendar.MONTH, monthOfYear)
                rootView?.myCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel()
            }

            private fun updateLabel() {
                dateTextView.setText(DateFormatter
                        .getAdvFeatureTimeStamp(rootView?.context, rootView?.myCalendar))
            }
        }

        val time = object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                // Seconds and milliseconds are zeroed so the stored moment falls exactly on the
                // chosen minute: picking 9:30 at 9:12:47.512 stores 9:30:00.000 on the selected
                // day.
                rootView?.myCalendar?.set(Calendar.HOUR_OF_DAY, hourOfDay)
                rootView?.myCalendar?.set(Calendar.MINUTE, minute)
                rootView?.myCalendar?.set(Calendar.SECOND, 0)
                rootView?.myCalendar?.set(Calendar.MILLISECOND, 0)
                updateLabel()
            }

            private fun updateLabel() {
                // Locale.US here keeps the marker as AM or PM whatever the device locale.
                val timeFormat: DateFormat = SimpleDateFormat("hh:mm aa", Locale.US)
                timeTextView.setText(timeFormat.format(rootView?.myCalendar?.time))
            }
        }

        timeTextView.setOnClickListener {
            // Opens a 12-hour picker seeded with the calendar's hour and minute, falling back to 1
            // and 0 only when the calendar is missing. The date flag, indicator and
            // advanced-message state are set as soon as the dialog is shown, whether or not a time
            // is then picked.
            TimePickerDialog(
                    rootView?.context,
                    ThemeManager.getDatePickerStyle(ThemeManager.getColor()),
                    time,
                    rootView?.myCalendar?.get(Calendar.HOUR_OF_DAY)?:1,
                    rootView?.myCalendar?.get(Calendar.MINUTE)?:0,
                    false).show()
            hasChangedAdvDate = true
            rootView?.advancedIndicator?.visibility = View.VISIBLE
            rootView?.setAdvancedMessage(true)
        }

        timeImageView.setOnClickListener {
            // The icon hands its click to the field so both share one path.
            timeTextView.performClick()
        }

        // The dialog is seeded from the selected date, and minDate is set to the current moment so
        // earlier days cannot be picked. If rootView, its calendar or its context is null no
        // dialog opens, yet hasChangedAdvDate is still set.
        dateTextView.setOnClickListener { _ ->
            val calendar = Calendar.getInstance()

            // initial date is the selected date
            val dialog = rootView?.myCalendar?.let { myCalendar ->
                rootView?.context?.let { context ->
                    DatePickerDialog(
                            context,
                            ThemeManager.getDatePickerStyle(ThemeManager.getColor()),
                            date,
                            myCalendar.get(Calendar.YEAR),
                            rootView?.myCalendar?.get(Calendar.MONTH)?:1,
                            rootView?.myCalendar?.get(Calendar.DAY_OF_MONTH)?:1)
                }
            }
            dialog?.datePicker?.minDate = calendar.time.time
            dialog?.show()
            hasChangedAdvDate = true
            rootView?.advancedIndicator?.visibility = View.VISIBLE
            rootView?.setAdvancedMessage(true)
        }

        dateImageView.setOnClickListener {
            dateTextView.performClick()
        }
    }

    /**
     * Makes the panel visible first so either animation has something to draw. When the root view
     * reports the panel closed, a circle grows from the right-bottom point out to the diagonal;
     * otherwise a circle shrinks to nothing and the panel is hidden when it ends. A null root view
     * takes the closing path.
     */
    fun toggleRevealAdvancedLayout() {
        advancedLayout?.visibility = View.VISIBLE
        if (rootView != null && !rootView.isAdvancedOpen) {
            // The reveal centre comes from the layout's right and bottom values; missing values
            // fall back to 0.
            val x = advancedLayout?.right
            val y = advancedLayout?.bottom
            // The diagonal reaches every corner: a 300 by 400 layout gives a radius of 500.
            val hypo = hypot(advancedLayout?.width?.toDouble() ?: 0.0, advancedLayout?.height?.toDouble()
                    ?: 0.0)
                    .toInt()
            val s = ViewAnimationUtils.createCircularReveal(advancedLayout, x?:0, y?:0, 0f, hypo.toFloat())
            s.duration = 350
            s.start()
            // isAdvancedOpen changes when the animation starts, not when it ends, so a second
            // toggle within the 350 ms runs the other branch at once.
            rootView.isAdvancedOpen = true
        } else {
            val x = advancedLayout?.right
            val y = advancedLayout?.bottom
            // Closing starts from the larger side rather than the diagonal: a 300 by 400 layout
            // starts at 400 and shrinks to 0 over 350 ms.
            val hypo = advancedLayout?.width?.coerceAtLeast(advancedLayout?.height?:0)
            val s = ViewAnimationUtils.createCircularReveal(advancedLayout, x?:0, y?:0, hypo?.toFloat()?:0f, 0f)
            s.duration = 350
            s.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                }
                override fun onAnimationEnd(animator: Animator) {
                    // Hiding only when the animation ends keeps the shrinking circle on screen
                    // until it is done.
                    advancedLayout?.visibility = View.GONE
                }
                override fun onAnimationCancel(animator: Animator) {
                }
                override fun onAnimationRepeat(animator: Animator) {
                }
            })
            s.start()
            if (rootView != null) {
                rootView.isAdvancedOpen = false
            }
        }
    }
}
