package com.zenrilor.poll.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.ui.views.CATextView

/**
 * The read-only pill for poll state — used for both status and role badges,
 * so every header chip shares one visual form.
 *
 * Tones:
 *   - [Tone.ACCENT]  the theme accent
 *   - [Tone.NEUTRAL] secondary text color
 *   - [Tone.SUCCESS], [Tone.ERROR], [Tone.WAIT] semantic colors, lightened in night mode
 *   - [Tone.DOTTED]  dashed outline in the secondary text color
 *
 * Solid tones get a low-opacity tint of the tone color as fill with a hairline
 * border; the icon takes the tone color.
 *
 * Sizing: a compact pill (12sp) padded 10dp horizontally and 4dp vertically.
 */
class StatusChipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    enum class Tone { ACCENT, NEUTRAL, SUCCESS, ERROR, WAIT, DOTTED }

    private val icon: AppCompatImageView
    private val label: CATextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padH = dp(10f)
        val padV = dp(4f)
        setPadding(padH, padV, padH, padV)
        icon = AppCompatImageView(context).apply {
            layoutParams = LayoutParams(dp(14f), dp(14f)).apply { marginEnd = dp(5f) }
        }
        label = CATextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            maxLines = 1
        }
        addView(icon)
        addView(label)
    }

    /**
     * Apply a status/role: icon, tone, and (already-localized) label text.
     * [iconRes] of 0 hides the icon.
     */
    fun set(iconRes: Int, tone: Tone, text: String) {
        label.text = text
        if (iconRes == 0) {
            icon.visibility = GONE
        } else {
            icon.visibility = VISIBLE
            icon.setImageResource(iconRes)
        }
        val base = baseColorFor(tone)
        // DOTTED (unknown) renders as a dashed outline chip; every other tone
        // is the usual solid tinted pill.
        val isDashed = tone == Tone.DOTTED
        val bg = ContextCompat
            .getDrawable(context, if (isDashed) R.drawable.bg_pill_chip_dashed else R.drawable.bg_pill_chip)
            ?.mutate() as? GradientDrawable
        // If the resource is not a GradientDrawable, the cast yields null and the chip is shown
        // with no background.
        if (bg != null) {
            if (isDashed) {
                bg.setColor(Color.TRANSPARENT)
                // Dash length is 5dp and the gap is 3dp, both converted to pixels like the 1dp
                // stroke width.
                bg.setStroke(dp(1f), base, dp(5f).toFloat(), dp(3f).toFloat())
            } else {
                // Tinted fill: tone color at low opacity with a hairline border in the
                // tone color. NEUTRAL uses a slightly lighter tint and a
                // half-transparent border.
                bg.setColor(ThemeManager.adjustAlpha(base, if (tone == Tone.NEUTRAL) 0.12f else 0.15f))
                // The border uses half the alpha for NEUTRAL only; other solid tones take the full
                // tone color.
                bg.setStroke(dp(1f), if (tone == Tone.NEUTRAL) ThemeManager.adjustAlpha(base, 0.5f) else base)
            }
        }
        background = bg
        // The icon takes the tone color; the label uses a readable text color.
        icon.imageTintList = ColorStateList.valueOf(base)
        label.setTextColor(
            if (tone == Tone.NEUTRAL || tone == Tone.DOTTED) ThemeManager.getTextOnBackgroundSecondary()
            else ThemeManager.getTextOnBackgroundPrimary()
        )
    }

    /** Convenience for data-class specs. */
    fun set(spec: Spec) = set(spec.iconRes, spec.tone, spec.label)

    private fun baseColorFor(tone: Tone): Int = when (tone) {
        Tone.ACCENT -> ThemeManager.getColor()
        // NEUTRAL and DOTTED use the secondary-text color.
        Tone.NEUTRAL, Tone.DOTTED -> ThemeManager.getTextOnBackgroundSecondary()
        // Semantic colors; in night mode they are lightened.
        Tone.SUCCESS -> semantic(R.color.poll_tone_success)
        Tone.ERROR -> semantic(R.color.poll_tone_error)
        Tone.WAIT -> semantic(R.color.poll_tone_wait)
    }

    private fun semantic(colorRes: Int): Int {
        val c = ContextCompat.getColor(context, colorRes)
        // Lightening is applied on every call in night mode, so the color follows the current
        // theme each time set is called.
        return if (ThemeManager.isNightMode()) ColorUtils.lighten(c) else c
    }

    /**
     * Truncates toward zero, so at density 1.5 a value of 5dp becomes 7px, not 8.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * A chip's render spec: glyph + tone + (already-localized) label text.
     * [iconRes] of 0 hides the icon.
     */
    data class Spec(val iconRes: Int, val tone: Tone, val label: String)

    companion object {
        /**
         * Status → [Spec]. Unknown values fall through to a dotted chip showing
         * the slug humanized. The label goes through [translated] on every path.
         */
        fun forStatus(status: String?): Spec {
            // Null is treated as an empty string, which matches no status and falls to the dotted
            // chip with an empty label.
            val s = status.orEmpty()
            return when {
                s.equals("open", ignoreCase = true) ->
                    Spec(R.drawable.ic_poll_dot, Tone.ACCENT, translated(s))
                s.equals("closed", ignoreCase = true) ->
                    Spec(R.drawable.ic_lock_outline_black_24dp, Tone.NEUTRAL, translated(s))
                s.equals("approved", ignoreCase = true) ->
                    Spec(R.drawable.ic_poll_check, Tone.SUCCESS, translated(s))
                s.equals("rejected", ignoreCase = true) ->
                    Spec(R.drawable.ic_close, Tone.ERROR, translated(s))
                s.equals("pending_approval", ignoreCase = true) ->
                    Spec(R.drawable.ic_clock, Tone.WAIT, translated(s))
                // These two statuses have no case in translated, so their label is the slug with
                // underscores turned into spaces, not a localized string.
                s.equals("pending_recipient_approval", ignoreCase = true) ->
                    Spec(R.drawable.ic_clock, Tone.WAIT, translated(s))
                s.equals("recipient_declined", ignoreCase = true) ->
                    Spec(R.drawable.ic_close, Tone.ERROR, translated(s))
                else ->
                    // Unknown status: a "?" glyph with the dashed tone.
                    Spec(R.drawable.ic_poll_unknown, Tone.DOTTED, translated(s))
            }
        }

        /** Localized label for a poll status string, or the humanized raw slug
         *  for an unknown value. */
        fun translated(status: String?): String {
            // Reads strings through the application context, so labels follow the app locale
            // rather than the calling view's context.
            val app = MessagingApp.getApplication().applicationContext
            val s = status.orEmpty()
            return when {
                s.equals("open", true) -> app.getString(R.string.poll_status_open)
                s.equals("closed", true) -> app.getString(R.string.poll_status_closed)
                s.equals("approved", true) -> app.getString(R.string.poll_status_approved)
                s.equals("rejected", true) -> app.getString(R.string.poll_status_rejected)
                s.equals("pending_approval", true) -> app.getString(R.string.poll_status_pending_approval)
                else -> s.replace('_', ' ')
            }
        }

        /**
         * Participation type → [Spec]: Creator/Moderator/Template are neutral;
         * Respondent is accented only while the poll is open; Featured is the accent.
         * The [status] is used only for the Respondent branch.
         */
        fun forRole(participationType: String?, status: String?): Spec {
            val app = MessagingApp.getApplication().applicationContext
            val pt = participationType.orEmpty()
            return when {
                pt.equals("creator", true) ->
                    Spec(R.drawable.ic_mode_edit_black_24dp, Tone.NEUTRAL, app.getString(R.string.poll_role_creator))
                pt.equals("respondent", true) -> {
                    // A null status never equals "open", so the respondent chip is neutral then.
                    val tone = if (status.equals("open", true)) Tone.ACCENT else Tone.NEUTRAL
                    Spec(R.drawable.ic_hand_stop, tone, app.getString(R.string.poll_role_respondent))
                }
                pt.equals("featured", true) ->
                    Spec(R.drawable.ic_poll_star, Tone.ACCENT, app.getString(R.string.poll_role_featured))
                pt.equals("moderator", true) ->
                    Spec(R.drawable.ic_poll_shield, Tone.NEUTRAL, app.getString(R.string.poll_role_moderator))
                pt.equals("template", true) ->
                    Spec(R.drawable.ic_action_edit, Tone.NEUTRAL, app.getString(R.string.poll_role_template))
                else ->
                    // No icon (0 hides it); the unrecognized slug is shown humanized.
                    Spec(0, Tone.NEUTRAL, pt.replace('_', ' '))
            }
        }
    }
}
