/*
 * Holds the app's colour state in one object: the theme colour and background theme are read from
 * CAPreferences on every call, an in-memory conversation colour may override the theme colour, and
 * each derived colour, drawable and selector is built fresh from them. Setters write the
 * preference first, then call LiveViewManager.notifyChanged so views listening on THEME or
 * BACKGROUND redraw with the new values. init must run before dp or onBackgroundResult, which use
 * the stored application context. The picture, colour and icon dialogs and the window tints write
 * through the same preferences.
 */
package com.zenrilor

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.enums.CAPreference

/**
 * The app's colours: the theme colour (CAPreference.THEME, or the colour of the open conversation
 * set with [setActiveColor]), the background theme (CAPreference.BACKGROUND) and everything drawn
 * from them (text colours on the background and on the theme colour, bubbles, ripples, selectors).
 * Kotlin callers may read the plain getters as properties too (ThemeManager.color).
 */
object ThemeManager {

    /**
     * getThemeColor falls back to this when the THEME preference is missing or does not parse as
     * an Int.
     */
    const val DEFAULT_COLOR = -16743169 // #FF0084FF
    /**
     * Request code for the picture picker; the activity's result handler must match it and pass
     * the returned Intent to onBackgroundResult.
     */
    const val REQUEST_BACKGROUND_IMAGE = 476

    /**
     * Keys in the shared preferences of CAPreferences.getPrefs, used directly rather than through
     * CAPreference.
     */
    private const val PREF_SENT_BUBBLE_COLORED = "pref_key_colour_sent"
    private const val PREF_RECEIVED_BUBBLE_COLORED = "pref_key_colour_received"
    private const val PREF_BACKGROUND_IMAGE = "pref_key_background_image"
    private const val PREF_STATUS_TINT = "pref_key_status_tint"
    private const val PREF_NAVIGATION_TINT = "pref_key_navigation_tint"

    private const val TEXT_PRIMARY_LIGHT = -0x2a2a2b   // on dark backgrounds
    private const val TEXT_SECONDARY_LIGHT = -0x5e5e5f
    private const val TEXT_PRIMARY_DARK = -0xdededf    // on light backgrounds
    private const val TEXT_SECONDARY_DARK = -0x8a8a8b

    /** The background themes, under the values the BACKGROUND preference stores. */
    enum class Theme(val id: String, val background: Int, val neutralBubble: Int, val dark: Boolean) {
        /**
         * The id is what setTheme stores and fromString matches; renaming one leaves stored
         * choices unmatched, and they then read as OFFWHITE.
         */
        OFFWHITE("offwhite", -0x111112, -0x1, false),
        WHITE("white", -0x1, -0x111112, false),
        ENHANCED("enhanced", -0x60607, -0x1, false),
        BALANCED("balanced", -0xd1cdc9, -0xbdb8b3, true),
        DARK("dark", -0xdedbd8, -0xcdc9c5, true),
        BLACK("black", -0x1000000, -0xe4e4e5, true);

        override fun toString(): String = id

        companion object {
            /**
             * Matches the stored id or the constant name ignoring case, so "dark" and "DARK" both
             * give DARK; null, empty or unknown text gives OFFWHITE.
             */
            @JvmStatic
            fun fromString(value: String?): Theme =
                values().firstOrNull { it.id.equals(value, ignoreCase = true) || it.name.equals(value, ignoreCase = true) }
                    ?: OFFWHITE
        }
    }

    /**
     * Set only by init; dp and onBackgroundResult read it, so calling them before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * Colour of the open conversation; null makes getColor fall back to the stored theme colour.
     */
    private var activeColor: Int? = null

    @JvmStatic
    fun init(context: Context) {
        // Keeps the application context so this object holds no Activity, using the given context
        // if it has none.
        appContext = context.applicationContext ?: context
        // Re-initialising drops any conversation colour set before.
        activeColor = null
    }

    // ---- the theme colour ----

    /** The colour in use now: the open conversation's colour, else the theme colour. */
    @JvmStatic
    fun getColor(): Int = activeColor ?: getThemeColor()

    /**
     * JvmName keeps this getter from clashing on the JVM with the getColor function; every other
     * Property getter below has the same reason.
     */
    val color: Int @JvmName("colorProperty") get() = getColor()

    /** The colour chosen in the settings. */
    @JvmStatic
    fun getThemeColor(): Int = CAPreferences.getString(CAPreference.THEME)?.toIntOrNull() ?: DEFAULT_COLOR

    /** Makes a colour the one in use (a conversation's own colour) and redraws the themed views. */
    @JvmStatic
    fun setActiveColor(color: Int) {
        // An unchanged colour returns early, sparing every THEME listener a redraw.
        if (activeColor == color) return
        activeColor = color
        // The stored preference is untouched, so the override lasts until setColor or init clears
        // it.
        LiveViewManager.notifyChanged(CAPreference.THEME)
    }

    /** Stores the theme colour; the themed views redraw. */
    @JvmStatic
    fun setColor(color: Int) {
        // Clearing the override first makes the newly stored colour the one getColor returns.
        activeColor = null
        // Stored as decimal text, e.g. "-16743169" for DEFAULT_COLOR, which getThemeColor parses
        // back with toIntOrNull.
        CAPreferences.setString(CAPreference.THEME, color.toString())
        LiveViewManager.notifyChanged(CAPreference.THEME)
    }

    @JvmStatic
    fun getTheme(): Theme = Theme.fromString(CAPreferences.getString(CAPreference.BACKGROUND))

    /**
     * Stores theme.id, the text fromString reads back.
     */
    @JvmStatic
    fun setTheme(theme: Theme) {
        CAPreferences.setString(CAPreference.BACKGROUND, theme.id)
    }

    /**
     * Night mode follows only the chosen background theme's dark flag, not the system's dark
     * setting.
     */
    @JvmStatic
    fun isNightMode(): Boolean = getTheme().dark

    // ---- colours drawn from the theme ----

    @JvmStatic
    fun getBackgroundColor(): Int = getTheme().background

    val backgroundColor: Int @JvmName("backgroundColorProperty") get() = getBackgroundColor()

    /**
     * Dark themes take the light text pair and light ones the dark pair, so BALANCED, DARK and
     * BLACK get TEXT_PRIMARY_LIGHT.
     */
    @JvmStatic
    fun getTextOnBackgroundPrimary(): Int = if (isNightMode()) TEXT_PRIMARY_LIGHT else TEXT_PRIMARY_DARK

    val textOnBackgroundPrimary: Int @JvmName("textOnBackgroundPrimaryProperty") get() = getTextOnBackgroundPrimary()

    @JvmStatic
    fun getTextOnBackgroundSecondary(): Int = if (isNightMode()) TEXT_SECONDARY_LIGHT else TEXT_SECONDARY_DARK

    val textOnBackgroundSecondary: Int @JvmName("textOnBackgroundSecondaryProperty") get() = getTextOnBackgroundSecondary()

    /**
     * Judged against getColor, so an open conversation's own colour can switch this between white
     * and dark text.
     */
    @JvmStatic
    fun getTextOnColorPrimary(): Int = if (ColorUtils.isDark(getColor())) Color.WHITE else TEXT_PRIMARY_DARK

    val textOnColorPrimary: Int @JvmName("textOnColorPrimaryProperty") get() = getTextOnColorPrimary()

    /**
     * The primary colour at 70% alpha: an opaque alpha of 255 becomes round(178.5) = 179.
     */
    @JvmStatic
    fun getTextOnColorSecondary(): Int = adjustAlpha(getTextOnColorPrimary(), 0.7f)

    val textOnColorSecondary: Int @JvmName("textOnColorSecondaryProperty") get() = getTextOnColorSecondary()

    @JvmStatic
    fun getNeutralBubbleColor(): Int = getTheme().neutralBubble

    /**
     * When the keys were never written, sent bubbles default to coloured and received ones to
     * neutral.
     */
    @JvmStatic
    fun isSentBubbleColored(): Boolean = prefs().getBoolean(PREF_SENT_BUBBLE_COLORED, true)

    @JvmStatic
    fun isReceivedBubbleColored(): Boolean = prefs().getBoolean(PREF_RECEIVED_BUBBLE_COLORED, false)

    @JvmStatic
    fun setSentBubbleColored(colored: Boolean) {
        // apply updates the in-memory preferences at once, so listeners redrawing on the
        // notification already read the new value.
        prefs().edit().putBoolean(PREF_SENT_BUBBLE_COLORED, colored).apply()
        LiveViewManager.notifyChanged(CAPreference.THEME)
    }

    @JvmStatic
    fun setReceivedBubbleColored(colored: Boolean) {
        prefs().edit().putBoolean(PREF_RECEIVED_BUBBLE_COLORED, colored).apply()
        LiveViewManager.notifyChanged(CAPreference.THEME)
    }

    /**
     * Uses getColor, so coloured sent bubbles take the open conversation's colour when one is set.
     */
    @JvmStatic
    fun getSentBubbleColor(): Int = if (isSentBubbleColored()) getColor() else getNeutralBubbleColor()

    val sentBubbleColor: Int @JvmName("sentBubbleColorProperty") get() = getSentBubbleColor()

    @JvmStatic
    fun getReceivedBubbleColor(): Int = if (isReceivedBubbleColored()) getColor() else getNeutralBubbleColor()

    val receivedBubbleColor: Int @JvmName("receivedBubbleColorProperty") get() = getReceivedBubbleColor()

    /** Ghost text of smart compose: the secondary text colour, half seen. */
    @JvmStatic
    fun getGhostTextColor(): Int = adjustAlpha(getTextOnBackgroundSecondary(), 0.6f)

    /**
     * Chosen by the background's dark flag alone; the theme colour plays no part.
     */
    @JvmStatic
    fun getGhostDangerColor(): Int = if (isNightMode()) -0x8a8a1 else -0x2bd5d6

    // ---- bubbles ----

    @JvmStatic
    fun getSentBubbleRes(): Int = R.drawable.message_bubble_sent

    /**
     * None of the bubble resource ids depends on the theme.
     */
    @JvmStatic
    fun getSentBubbleAltRes(): Int = R.drawable.message_bubble_sent_alt

    @JvmStatic
    fun getReceivedBubbleRes(): Int = R.drawable.message_bubble_received

    @JvmStatic
    fun getReceivedBubbleAltRes(): Int = R.drawable.message_bubble_received_alt

    @JvmStatic
    fun getNeutralBubbleRes(): Int = R.drawable.message_bubble_neutral

    // ---- drawables and selectors ----

    @JvmStatic
    fun getRippleBackground(): Drawable =
        RippleDrawable(ColorStateList.valueOf(adjustAlpha(getTextOnBackgroundSecondary(), 0.2f)),
            ColorDrawable(getBackgroundColor()), null)

    /**
     * Each read builds a new RippleDrawable, so views never share one: a 20% alpha ripple of the
     * secondary text colour over a background fill, bounded by that fill since no mask is given.
     */
    val rippleBackground: Drawable @JvmName("rippleBackgroundProperty") get() = getRippleBackground()

    /** A round button in the theme colour that darkens when pressed. */
    @JvmStatic
    fun getPressedColorRippleDrawable(): Drawable = ripple(getColor(), oval(getColor()))

    /**
     * The ripple is the darkened current colour over an oval of the plain one, so a press shows as
     * a darker wash.
     */
    val pressedColorRippleDrawable: Drawable @JvmName("pressedColorRippleDrawableProperty") get() = getPressedColorRippleDrawable()

    /** A rounded rectangle button in the theme colour. */
    @JvmStatic
    fun getPressedColorRippleDrawableButton(): Drawable = ripple(getColor(), rounded(getColor(), 8f))

    /**
     * The same ripple over an 8 dp rounded rectangle.
     */
    val pressedColorRippleDrawableButton: Drawable @JvmName("pressedColorRippleDrawableButtonProperty") get() = getPressedColorRippleDrawableButton()

    /** A rounded rectangle button in the primary text colour, on the background. */
    @JvmStatic
    fun getPressedColorRippleDrawableButtonOnBackgroundPrimary(): Drawable =
        ripple(getTextOnBackgroundPrimary(), rounded(getTextOnBackgroundPrimary(), 8f))

    /**
     * A 12 dp rounded background fill outlined 1 dp wide in the current colour at 60% alpha.
     */
    @JvmStatic
    fun getRoundBorderedBackground(): Drawable = rounded(getBackgroundColor(), 12f).apply {
        setStroke(dp(1f), adjustAlpha(ThemeManager.getColor(), 0.6f))
    }

    /** The small arrow under a card that points at what it speaks of. */
    @JvmStatic
    fun getArrowDipBackground(): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(getBackgroundColor())
        // The same outline as getRoundBorderedBackground, drawn around a square-cornered fill.
        setStroke(dp(1f), adjustAlpha(ThemeManager.getColor(), 0.6f))
    }

    /**
     * Checked or pressed shows the current colour, any other state the secondary text colour;
     * getPressedColorSelector builds the same list.
     */
    @JvmStatic
    fun getPressedThemedColorSelector(): ColorStateList = checkedSelector(getColor(), getTextOnBackgroundSecondary())

    @JvmStatic
    fun getPressedColorSelector(): ColorStateList = checkedSelector(getColor(), getTextOnBackgroundSecondary())

    /**
     * Focused fields take the current colour, unfocused ones the secondary text colour.
     */
    @JvmStatic
    fun getEditTextThemedOnBackGround(): ColorStateList = focusedSelector(getColor(), getTextOnBackgroundSecondary())

    @JvmStatic
    fun getEditTextThemedOnBackGroundNeutral(): ColorStateList =
        focusedSelector(getTextOnBackgroundPrimary(), getTextOnBackgroundSecondary())

    /**
     * For fields on a coloured surface: focused gets the on-colour primary text, otherwise its 70%
     * alpha form.
     */
    @JvmStatic
    fun getEditTextOnColorThemed(): ColorStateList = focusedSelector(getTextOnColorPrimary(), getTextOnColorSecondary())

    /** The underline of a field on a dark (true) or light surface. */
    @JvmStatic
    fun getEditTextOnColorThemed(dark: Boolean): ColorStateList =
        if (dark) focusedSelector(Color.WHITE, adjustAlpha(Color.WHITE, 0.7f))
        else focusedSelector(TEXT_PRIMARY_DARK, TEXT_SECONDARY_DARK)

    /**
     * Enabled shows the current colour, disabled the secondary text colour at 40% alpha.
     */
    @JvmStatic
    fun getButtonColorStateList(context: Context): ColorStateList =
        enabledSelector(getColor(), adjustAlpha(getTextOnBackgroundSecondary(), 0.4f))

    /**
     * White when enabled, white at alpha round(255 × 0.5) = 128 when disabled.
     */
    @JvmStatic
    fun getWhiteButtonColorStateList(context: Context): ColorStateList =
        enabledSelector(Color.WHITE, adjustAlpha(Color.WHITE, 0.5f))

    /**
     * Picks the dark or light Material dialog style from the background theme.
     */
    @JvmStatic
    fun getDatePickerStyle(color: Int): Int =
        if (isNightMode()) android.R.style.Theme_Material_Dialog else android.R.style.Theme_Material_Light_Dialog

    @JvmStatic
    fun setUpperHintColor(layout: TextInputLayout?, color: Int) {
        // A null layout is ignored.
        layout ?: return
        // The resting hint shows the colour at 70% alpha, the focused floating hint at full
        // strength.
        layout.defaultHintTextColor = ColorStateList.valueOf(adjustAlpha(color, 0.7f))
        layout.hintTextColor = ColorStateList.valueOf(color)
    }

    @JvmStatic
    fun setEditTextCursorColor(editText: EditText?, color: Int) {
        editText ?: return
        // textCursorDrawable can only be set from Android 10 (API 29); below that the cursor keeps
        // its default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editText.textCursorDrawable = GradientDrawable().apply {
                setColor(color)
                // A 2 dp wide bar as tall as one line of the field's text.
                setSize(dp(2f), editText.lineHeight)
            }
        }
    }

    /** Tints the back arrow of a search view once it is there; hands back the view it tinted. */
    @JvmStatic
    fun colorBackButtonSearchWhenReady(color: Int, context: Context?, view: ImageView?): ImageView? {
        // A null view comes back null with nothing tinted; otherwise the tint applies at once.
        view?.setColorFilter(color)
        return view
    }

    // ---- background image ----

    /** The chosen background picture, or Uri.EMPTY itself when there is none. */
    @JvmStatic
    fun getBackgroundUri(): Uri {
        // An empty stored string counts as no picture, the same as a missing key.
        val value = prefs().getString(PREF_BACKGROUND_IMAGE, null)
        return if (value.isNullOrEmpty()) Uri.EMPTY else Uri.parse(value)
    }

    @JvmStatic
    fun showBackgroundImageDialog(context: Context) {
        // The order fixes the click indices: 0 opens the picker, 1 removes the picture.
        val items = arrayOf(context.getString(R.string.theme_background_choose), context.getString(R.string.theme_background_remove))
        AlertDialog.Builder(context)
            .setTitle(R.string.theme_background_title)
            .setItems(items) { _, which ->
                if (which == 0 && context is Activity) {
                    // Only an Activity can start the picker, so from any other context item 0 does
                    // nothing; the persistable flag lets onBackgroundResult keep access.
                    val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    // The result returns to this activity's onActivityResult with
                    // REQUEST_BACKGROUND_IMAGE.
                    context.startActivityForResult(pick, REQUEST_BACKGROUND_IMAGE)
                } else if (which == 1) {
                    // With the key gone getBackgroundUri returns Uri.EMPTY, and BACKGROUND
                    // listeners redraw.
                    prefs().edit().remove(PREF_BACKGROUND_IMAGE).apply()
                    LiveViewManager.notifyChanged(CAPreference.BACKGROUND)
                }
            }
            .show()
    }

    @JvmStatic
    fun onBackgroundResult(data: Intent?) {
        // A cancelled pick or an Intent without data leaves the stored picture unchanged.
        val uri = data?.data ?: return
        try {
            // A persisted read grant keeps the URI readable after the app restarts.
            appContext.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            // The provider offers no lasting grant; the picture is read while the current one holds.
        }
        prefs().edit().putString(PREF_BACKGROUND_IMAGE, uri.toString()).apply()
        LiveViewManager.notifyChanged(CAPreference.BACKGROUND)
    }

    @JvmStatic
    fun showColorPickerDialog(context: Context) {
        // Parallel arrays: the name at index i labels the colour at values[i].
        val names = context.resources.getStringArray(R.array.theme_color_names)
        val values = context.resources.getIntArray(R.array.theme_color_values)
        // indexOf gives -1 when the stored colour is not in the list, and then no item starts
        // checked; the stored colour is compared, never a conversation's override, and picking
        // goes through setColor, which clears that override.
        AlertDialog.Builder(context)
            .setTitle(R.string.theme_color_title)
            .setSingleChoiceItems(names, values.indexOf(getThemeColor())) { dialog, which ->
                setColor(values[which])
                dialog.dismiss()
            }
            .show()
    }

    // ---- window tints and launcher icon ----

    /** "Tint the status bar" (on unless switched off). */
    @JvmStatic
    fun isStatusBarTintEnabled(): Boolean = prefs().getBoolean(PREF_STATUS_TINT, true)

    @JvmStatic
    fun setStatusBarTintEnabled(context: Context, enabled: Boolean) {
        // Stores the choice, then recolours only this activity's status bar: the darkened current
        // colour, or black when off; any other context just stores it.
        prefs().edit().putBoolean(PREF_STATUS_TINT, enabled).apply()
        if (context is Activity) {
            context.window.statusBarColor = if (enabled) ColorUtils.darken(getColor()) else Color.BLACK
        }
    }

    @JvmStatic
    fun setNavigationBarTintEnabled(context: Context, enabled: Boolean) {
        // The same as the status bar setting, applied to the navigation bar.
        prefs().edit().putBoolean(PREF_NAVIGATION_TINT, enabled).apply()
        if (context is Activity) {
            context.window.navigationBarColor = if (enabled) ColorUtils.darken(getColor()) else Color.BLACK
        }
    }

    /**
     * Switches the launcher entry to the one of the given icon colour: the launcher component of
     * this app whose class name ends with the colour's name ("Default" names the plain one). The
     * IconColorReceiver enables it and restarts it once the system has applied the change.
     */
    @JvmStatic
    fun changeIcon(context: Context, colorName: String?) {
        // Launcher activities of this package, disabled ones included, so an entry switched off
        // earlier can still be chosen.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val components = context.packageManager
            .queryIntentActivities(launcher, PackageManager.GET_DISABLED_COMPONENTS)
            .map { it.activityInfo.name }
        // With no launcher entries there is nothing to switch.
        if (components.isEmpty()) return
        // The first name ending with colorName wins, e.g. "Red" picks a class name ending in Red;
        // a null name or no match falls back to the first entry the query returned.
        val wanted = components.firstOrNull { colorName != null && it.endsWith(colorName) } ?: components.first()
        // Every other entry is disabled with DONT_KILL_APP, so the change does not stop the
        // running process.
        for (name in components) {
            if (name != wanted) {
                context.packageManager.setComponentEnabledSetting(ComponentName(context, name),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            }
        }
        // setPackage limits delivery to receivers in this app; the extra names the component to
        // enable.
        context.sendBroadcast(Intent("com.zenrilor.messaging.action.PENDING_PACKAGE_CHANGE")
            .setPackage(context.packageName)
            .putExtra("com.zenrilor.messaging.extra.EXTRA_COMPONENT_NAME", wanted))
    }

    // ---- helpers ----

    @JvmStatic
    fun adjustAlpha(color: Int, factor: Float): Int {
        // Scales alpha only and clamps it to 0..255: alpha 255 with factor 0.7 gives 179, and a
        // factor above 1 on an opaque colour stays at 255.
        val alpha = Math.round(Color.alpha(color) * factor).coerceIn(0, 255)
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    /** The colour as "#AARRGGBB". */
    @JvmStatic
    fun getColorString(color: Int): String = String.format("#%08x", color).uppercase()

    /**
     * The shared preferences of CAPreferences, holding the keys that have no CAPreference entry.
     */
    private fun prefs() = CAPreferences.getPrefs()

    /**
     * Rounds to whole pixels: at density 2.75, 1 dp is 2.75 px and becomes 3.
     */
    private fun dp(value: Float): Int = Math.round(value * appContext.resources.displayMetrics.density)

    private fun oval(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    private fun rounded(color: Int, radiusDp: Float) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        // GradientDrawable takes the radius in pixels, so the dp value is converted first.
        cornerRadius = dp(radiusDp).toFloat()
        setColor(color)
    }

    /**
     * The ripple is the darkened fill colour; with no mask it stays within the content's bounds.
     */
    private fun ripple(color: Int, content: Drawable): Drawable =
        RippleDrawable(ColorStateList.valueOf(ColorUtils.darken(color)), content, null)

    /**
     * ColorStateList takes the first matching state set, so checked and pressed map to on, and the
     * empty set, which matches anything, must stay last as the fallback.
     */
    private fun checkedSelector(on: Int, off: Int) = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(android.R.attr.state_pressed), intArrayOf()),
        intArrayOf(on, on, off))

    private fun focusedSelector(on: Int, off: Int) = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()), intArrayOf(on, off))

    /**
     * A negated attribute matches when the state is absent, so disabled views get off and all
     * others fall through to on.
     */
    private fun enabledSelector(on: Int, off: Int) = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(off, on))
}
