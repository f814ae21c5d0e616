/*
 * Builds a themed modal dialog from settings gathered through chained setter calls before it is
 * shown. Each setter stores text, listeners or flags in fields and returns the same instance.
 * onCreateDialog then inflates one layout, shows only the sections whose flags were set, and wires
 * in the stored text and listeners. setContext must come first, because the resource-id setters,
 * setIcon, show and the full build all read the stored activity. The activity is also registered
 * to forward configuration changes, which resize the window and cap the message height by
 * rotation, and it is unregistered on destroy.
 */
package com.zenrilor.messaging.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.DialogOnConfigurationChanged
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.MAConstraintLayout

import java.util.ArrayList

class MADialog : DialogFragment(), DialogOnConfigurationChanged {

    /**
     * Tag for the debug logs written during layout, cancel and dismiss.
     */
    private val TAG = MADialog::class.java.simpleName

    /**
     * Activity given by setContext and null until then. It supplies the dialog context, the window
     * manager used for rotation checks and the fragment manager used by show.
     */
    private var mContext: CACompatActivity? = null
    /**
     * Cached from setContext for the string-resource overloads, which throw through !! if
     * setContext has not been called.
     */
    private var mResources: Resources? = null

    private var mParentPanel: MAConstraintLayout? = null
    private var mCustomIcon: LinearLayout? = null
    private var mCustomPanel: LinearLayout? = null
    private var mBottomPanel: MAConstraintLayout? = null
    private var mCloseButton: AppCompatImageView? = null
    private var mTitleView: CATextView? = null
    private var mMessageView: CATextView? = null
    /**
     * Placed straight into the custom panel when it is a ListView or RecyclerView; any other view
     * is wrapped in a ScrollView first.
     */
    private var mCustomView: View? = null

    private var mButtonBar: ConstraintLayout? = null
    private var mButtonBarExtra: ConstraintLayout? = null
    private var mPositiveButtonView: CATextView? = null
    private var mNeutralButtonView: CATextView? = null
    private var mNegativeButtonView: CATextView? = null
    private var mExtraButtonView: CATextView? = null

    /**
     * Image view built by setIcon and added to the customIcon container when the dialog is
     * created.
     */
    private var customIconView: View? = null

    private var mTitleText: String? = null
    private var mMessageText: String? = null
    /**
     * When non-null, this is shown instead of mMessageText. For example, setMessage("a") followed
     * by setMessageCharSequence(span) displays the span.
     */
    private var mMessageTextCharSequence: CharSequence? = null

    /**
     * When true and the icon is an AppCompatImageView, the icon's tint is bound to the theme
     * through LiveViewManager.
     */
    private var mThemedIcon = true

    @DrawableRes
    private var iconResourceId: Int = 0
    private var mPositiveButtonText: String? = null
    private var mNeutralButtonText: String? = null
    private var mNegativeButtonText: String? = null

    /**
     * The four section flags are set only by their setters; onCreateDialog makes a section visible
     * only when its flag is true.
     */
    private var mTitleEnabled = false
    private var mMessageEnabled = false
    private var mCustomIconEnabled = false
    private var mCustomViewEnabled = false

    /**
     * When true, the panel takes the primary theme colour and the icon and close button use the
     * text-on-primary colour; otherwise the background colour and its matching tints are used.
     */
    private var mParentPanelThemedEnabled = false

    /**
     * Enabled state of the positive button, kept apart from mPositiveButtonEnabled, which decides
     * whether the button is shown at all.
     */
    private var mPositiveButtonRealEnabled = true
    private var mPositiveButtonEnabled = false
    private var mNeutralButtonEnabled = false
    private var mNegativeButtonEnabled = false
    private var mExtraButtonEnabled = false

    /**
     * When true, the positive button gets the ripple background, the button colour state list and
     * the text-on-primary text colour.
     */
    private var mButtonsWithBackground = true

    /**
     * Stored listeners are wrappers built by the setters: each calls the caller's listener and
     * then dismisses.
     */
    private var mPositiveButtonClickListener: View.OnClickListener? = null
    private var mNeutralButtonClickListener: View.OnClickListener? = null
    private var mNegativeButtonClickListener: View.OnClickListener? = null
    private var mExtraButtonClickListener: View.OnClickListener? = null

    private val mMenuItems = ArrayList<String>()
    private val mMenuItemIds = ArrayList<Long>()

    /**
     * Read by the layout listeners and by onConfigurationChanged; they rely on setContext having
     * been called.
     */
    protected fun getMContext(): CACompatActivity? {
        return mContext
    }

    /**
     * Without a context it returns a plain themed dialog on the application context with none of
     * the configured content. Otherwise it inflates dialog_revamped, reveals and fills each
     * flagged section, picks the normal or extra button layout, and registers with the activity
     * for configuration changes.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (mContext == null) {
            return Dialog(
                MessagingApp.application!!.applicationContext,
                theme
            )
        }
        val dialog = Dialog(mContext!!)

        val window = dialog.window
        // The no-title feature has to be requested before setContentView, which is called at the
        // end of this method.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // A transparent window background leaves only the inflated panel's own background visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater = requireActivity().layoutInflater

        val view = inflater.inflate(R.layout.dialog_revamped, null)



        if (mParentPanelThemedEnabled) {
            mParentPanel = view.findViewById(R.id.parentPanel)
            mParentPanel!!.backgroundTint = ThemeManager.getColor()
        } else {
            mParentPanel = view.findViewById(R.id.parentPanel)
            mParentPanel!!.backgroundTint = ThemeManager.getBackgroundColor()
        }

        mBottomPanel = view.findViewById(R.id.bottom_panel)
        // The bottom panel gets the background colour both as a colour filter on its drawable and
        // as its background tint.
        mBottomPanel!!.background.setColorFilter(
            ThemeManager.getBackgroundColor(),
            PorterDuff.Mode.SRC_ATOP
        )
        mBottomPanel!!.backgroundTint = ThemeManager.getBackgroundColor()

        if (mTitleEnabled) {
            mTitleView = view.findViewById(R.id.alertTitle)
            mTitleView?.visibility = View.VISIBLE
            // Runs after layout, once the title's height is known, so the line count can be worked
            // out from it.
            mTitleView!!.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    when (getMContext()!!.windowManager.defaultDisplay.rotation) {
                        Surface.ROTATION_0, Surface.ROTATION_180 -> {
                            Log.d(TAG, "mMessageView Height: " + mTitleView!!.height)
                            // Integer division gives the number of laid-out lines. In portrait,
                            // height 240 and lineHeight 60 give 4, so maxLines is capped at 4. In
                            // landscape, height 180 and lineHeight 60 give 3, so maxLines becomes
                            // 2.
                            val numLines = mTitleView!!.height / mTitleView!!.lineHeight
                            if (numLines >= 4) {
                                mTitleView!!.maxLines = 4
                            }

                            // Every branch removes the listener, so the check runs only once and
                            // does not fire again after its own maxLines change.
                            mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        Surface.ROTATION_90, Surface.ROTATION_270 -> {
                            Log.d(TAG, "mMessageView Height: " + mTitleView!!.height)
                            Log.d(TAG, "mMessageView LineHeight: " + mTitleView!!.lineHeight)
                            val numLines = mTitleView!!.height / mTitleView!!.lineHeight
                            if (numLines >= 3) {
                                mTitleView!!.maxLines = numLines - 1
                            }
                            mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        else -> {
                            mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                }
            })
            mTitleView!!.text = mTitleText
            // LinkMovementMethod makes links in the text respond to taps.
            mTitleView!!.movementMethod = LinkMovementMethod.getInstance()
            Log.d(TAG, "title enabled")
        }
        if (mCustomIconEnabled) {
            mCustomIcon = view.findViewById(R.id.customIcon)
            mCustomIcon!!.visibility = View.VISIBLE
            // customIconView is set by setIcon, which is also the only method that sets
            // mCustomIconEnabled.
            mCustomIcon!!.addView(customIconView)


            // On a themed panel the icon uses the text-on-primary colour so it stands out against
            // the primary-coloured background; otherwise it takes the theme colour.
            if (mThemedIcon && customIconView is AppCompatImageView) {
                LiveViewManager.registerView(
                    CAPreference.BACKGROUND,
                    customIconView
                ) {
                    if (mParentPanelThemedEnabled) {
                        (customIconView as AppCompatImageView).setColorFilter(
                            ThemeManager.getTextOnColorPrimary()
                        )
                    } else {
                        (customIconView as AppCompatImageView).setColorFilter(
                            ThemeManager.getColor()
                        )
                    }
                }
            }
        }

        // The close button is shown only for cancelable dialogs, and tapping it dismisses.
        if (isCancelable) {
            mCloseButton = view.findViewById(R.id.closeButton)
            mCloseButton?.visibility = View.VISIBLE
            mCloseButton!!.setOnClickListener { dismiss() }

            LiveViewManager.registerView(CAPreference.BACKGROUND, mCloseButton) {
                if (mParentPanelThemedEnabled) {
                    mCloseButton?.setColorFilter(ThemeManager.getTextOnColorPrimary())
                } else {
                    mCloseButton?.setColorFilter(
                        ThemeManager.getTextOnBackgroundPrimary()
                    )
                }
            }
        }

        if (mMessageEnabled) {
            mMessageView = view.findViewById(R.id.message)

            mMessageView?.visibility = View.VISIBLE
            // Caps the message height after layout: 200dp in portrait and 50dp in landscape. The
            // listener is removed after the first pass.
            mMessageView!!.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    when (getMContext()!!.windowManager.defaultDisplay.rotation) {
                        Surface.ROTATION_0, Surface.ROTATION_180 -> {
                            Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                            mMessageView!!.maxHeight = Units.dpToPx(getMContext(), 200)
                            mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        Surface.ROTATION_90, Surface.ROTATION_270 -> {
                            Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                            mMessageView!!.maxHeight = Units.dpToPx(getMContext(), 50)
                            mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        else -> {
                            mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                }
            })

            // The CharSequence form, which can carry spans, takes precedence over the plain
            // string.
            if (mMessageTextCharSequence == null) {
                mMessageView!!.text = mMessageText
                mMessageView!!.movementMethod = LinkMovementMethod.getInstance()
            } else {
                mMessageView!!.text = mMessageTextCharSequence
                mMessageView!!.movementMethod = LinkMovementMethod.getInstance()
            }

        }

        if (mCustomViewEnabled) {
            mCustomPanel = view.findViewById(R.id.customPanel)
            mCustomPanel!!.visibility = View.VISIBLE
            // List and recycler views are added directly because they scroll by themselves; any
            // other view is wrapped in a ScrollView so tall content scrolls inside the panel.
            if (mCustomView is ListView || mCustomView is RecyclerView) {
                mCustomPanel!!.addView(mCustomView)
            } else {
                val sv = ScrollView(mContext)
                sv.addView(mCustomView)
                mCustomPanel!!.addView(sv)
            }
        }

        // The main button bar appears when at least one of the positive, negative or neutral
        // buttons was set.
        if (mPositiveButtonEnabled || mNegativeButtonEnabled || mNeutralButtonEnabled) {
            mButtonBar = view.findViewById(R.id.buttonPanel)
            mButtonBar!!.visibility = View.VISIBLE
        }

        // The extra layout replaces the main bar. The buttons below then use its Top and Bottom
        // view ids instead.
        if (mExtraButtonEnabled) {
            mButtonBarExtra = view.findViewById(R.id.buttonPanelExtra)
            mButtonBarExtra!!.visibility = View.VISIBLE
            mButtonBar!!.visibility = View.GONE
        }

        if (mPositiveButtonEnabled) {
            if (mExtraButtonEnabled) {
                mPositiveButtonView = view.findViewById(R.id.buttonPositiveTop)
            } else {
                mPositiveButtonView = view.findViewById(R.id.buttonPositive)
            }
            mPositiveButtonView!!.visibility = View.VISIBLE
            mPositiveButtonView?.text = mPositiveButtonText
            mPositiveButtonView?.setOnClickListener(mPositiveButtonClickListener)
            // Applies the stored enabled state. After creation, setEnabledPositive updates the
            // view directly.
            mPositiveButtonView!!.isEnabled = mPositiveButtonRealEnabled

            // The text colour is the first element returned by getTheBestBackgroundContrast for
            // the background and theme colours, parsed as a colour string.
            LiveViewManager.registerView(CAPreference.THEME, mPositiveButtonView) {
                mPositiveButtonView!!.setTextColor(
                    Color.parseColor(
                        ColorUtils.getTheBestBackgroundContrast(
                            ThemeManager.getColorString(
                                ThemeManager.getBackgroundColor()
                            ), ThemeManager.getColorString(
                                ThemeManager.getColor()
                            )
                        )[0] as String?
                    )
                )
            }

            if (mButtonsWithBackground) {
                mPositiveButtonView?.background =
                    ThemeManager.getPressedColorRippleDrawableButtonOnBackgroundPrimary()
                mPositiveButtonView?.backgroundTintList =
                    ThemeManager.getButtonColorStateList(
                        mContext!!
                    )

                // With backgrounds on, a second THEME registration on the same view sets the
                // text-on-primary colour.
                LiveViewManager.registerView(CAPreference.THEME, mPositiveButtonView) {
                    mPositiveButtonView!!.setTextColor(
                        ThemeManager.getTextOnColorPrimary()
                    )
                }
            }
        }

        if (mNeutralButtonEnabled) {
            if (mExtraButtonEnabled) {
                mNeutralButtonView = view.findViewById(R.id.buttonNeutralTop)
            } else {

                mNeutralButtonView = view.findViewById(R.id.buttonNeutral)
            }
            mNeutralButtonView!!.visibility = View.VISIBLE
            mNeutralButtonView?.text = mNeutralButtonText
            mNeutralButtonView?.setOnClickListener(mNeutralButtonClickListener)
        }
        if (mNegativeButtonEnabled) {
            if (mExtraButtonEnabled) {
                mNegativeButtonView = view.findViewById(R.id.buttonNegativeBottom)
            } else {
                mNegativeButtonView = view.findViewById(R.id.buttonNegative)
            }
            mNegativeButtonView!!.visibility = View.VISIBLE
            mNegativeButtonView?.text = mNegativeButtonText
            mNegativeButtonView?.setOnClickListener(mNegativeButtonClickListener)
        }
        if (mExtraButtonEnabled) {
            mExtraButtonView = view.findViewById(R.id.buttonExtraBottom)
            mExtraButtonView!!.visibility = View.VISIBLE
            mExtraButtonView?.text = mNegativeButtonText
            mExtraButtonView?.setOnClickListener(mExtraButtonClickListener)
        }

        // Registers this dialog so the activity can call onConfigurationChanged on it.
        if (mContext != null) {
            mContext!!.setOnDialogConfigurationChanged(this)
        }

        dialog.setContentView(view)

        return dialog
    }

    /**
     * Clears the registration so the activity no longer calls this dialog. onDestroyView does the
     * same, so it is cleared whichever callback runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mContext != null) {
            mContext!!.setOnDialogConfigurationChanged(null)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (mContext != null) {
            mContext!!.setOnDialogConfigurationChanged(null)
        }
    }

    /**
     * The window exists by this point. It dims what is behind it to 0.33 and sets the width to 98%
     * of the display, for example 1080 px becomes 1058. A missing dialog or window throws
     * NullPointerException, which is caught.
     */
    override fun onStart() {
        super.onStart()
        try {
            dialog!!.window!!.apply {
                val lp = this.attributes
                lp.dimAmount = 0.33f
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                this.attributes = lp
                val displayMetrics = DisplayMetrics()
                activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                this.setLayout(
                    (displayMetrics.widthPixels * 0.98).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Must be called before the other setters that read resources or build views, and before show.
     */
    fun setContext(context: CACompatActivity): MADialog {
        mContext = context
        mResources = context.resources
        return this
    }

    fun setTitle(@StringRes resource: Int): MADialog {
        return setTitle(mResources!!.getString(resource))
    }

    fun setTitle(title: String?): MADialog {
        mTitleEnabled = true
        mTitleText = title
        return this
    }

    /**
     * Delegates to setMessageCharSequence. The String overload stores into mMessageText instead.
     */
    fun setMessage(message: CharSequence?): MADialog {
        return setMessageCharSequence(message)
    }

    fun setMessage(message: String?): MADialog {
        mMessageEnabled = true
        mMessageText = message
        return this
    }

    /**
     * Read only in onCreateDialog, so it must be set before show. It returns Unit, so it cannot be
     * chained.
     */
    fun setThemedIcon(themedIcon: Boolean) {
        mThemedIcon = themedIcon
    }

    /**
     * Needs setContext first; with no context, iconView!! throws. The image view fills its
     * container.
     */
    fun setIcon(@DrawableRes resId: Int): MADialog {
        mCustomIconEnabled = true
        iconResourceId = resId
        val iconView = if (mContext != null) {
            AppCompatImageView(mContext!!)
        } else {
            null
        }

        iconView!!.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        iconView.setImageResource(resId)
        customIconView = iconView
        return this
    }

    fun setMessageCharSequence(message: CharSequence?): MADialog {
        mMessageEnabled = true
        mMessageTextCharSequence = message
        return this
    }

    fun setCustomView(view: View?): MADialog {
        mCustomViewEnabled = true
        mCustomView = view
        return this
    }

    fun setPositiveButton(
        @StringRes resource: Int,
        onClickListener: View.OnClickListener?
    ): MADialog {
        return setPositiveButton(mResources!!.getString(resource), onClickListener)
    }

    fun setPositiveButton(
        text: String?,
        onClickListener: View.OnClickListener?
    ): MADialog {
        mPositiveButtonEnabled = true
        mPositiveButtonText = text
        // The caller's listener runs first and the dialog is then dismissed. A null listener just
        // dismisses.
        mPositiveButtonClickListener = View.OnClickListener {
            onClickListener?.onClick(it)
            dismiss()
        }
        return this
    }

    /**
     * Before creation this only stores the value. Once the button view exists, it also updates it.
     */
    fun setEnabledPositive(b: Boolean) {
        mPositiveButtonRealEnabled = b
        if (mPositiveButtonEnabled) {
            mPositiveButtonView?.isEnabled = mPositiveButtonRealEnabled
        }
    }

    /**
     * Read only in onCreateDialog, so changes after the dialog is built have no effect.
     */
    fun setButtonsWithBackground(b: Boolean) {
        mButtonsWithBackground = b
    }

    /**
     * Controls the panel colour and the icon and close-button tints chosen in onCreateDialog.
     */
    fun setDialogThemed(b: Boolean) {
        mParentPanelThemedEnabled = b
    }

    fun setNeutralButton(
        @StringRes resource: Int,
        onClickListener: View.OnClickListener?
    ): MADialog {
        return setNeutralButton(mResources!!.getString(resource), onClickListener)
    }

    fun setNeutralButton(
        text: String?,
        onClickListener: View.OnClickListener?
    ): MADialog {
        mNeutralButtonEnabled = true
        mNeutralButtonText = text
        mNeutralButtonClickListener = View.OnClickListener {
            onClickListener?.onClick(it)
            dismiss()
        }
        return this
    }

    fun setNegativeButton(
        @StringRes resource: Int,
        onClickListener: View.OnClickListener?
    ): MADialog {
        return setNegativeButton(mResources!!.getString(resource), onClickListener)
    }

    fun setNegativeButton(
        text: String?,
        onClickListener: View.OnClickListener?
    ): MADialog {
        mNegativeButtonEnabled = true
        mNegativeButtonText = text
        mNegativeButtonClickListener =
            View.OnClickListener { view -> onClickListener?.onClick(view)
                dismiss()
            }
        return this
    }

    /**
     * Dismisses whenever the fragment pauses, so the dialog does not stay open once its host
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    /**
     * Called by the activity through DialogOnConfigurationChanged. It repeats the dim and width
     * setup from onStart, then reapplies the message height cap for the new rotation. With no
     * message section, mMessageView!! throws after the window has been resized, and the catch
     * below absorbs it.
     */
    override fun onConfigurationChanged() {
        try {
            dialog!!.window!!.apply {
                val lp = this.attributes
                lp.dimAmount = 0.33f
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                this.attributes = lp
                val displayMetrics = DisplayMetrics()
                requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
                this.setLayout(
                    (displayMetrics.widthPixels * 0.98).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                when (getMContext()!!.windowManager.defaultDisplay.rotation) {
                    Surface.ROTATION_0, Surface.ROTATION_180 -> {
                        Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                        mMessageView!!.maxHeight = Units.dpToPx(mContext, 200)
                    }
                    Surface.ROTATION_90, Surface.ROTATION_270 -> {
                        Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                        mMessageView!!.maxHeight = Units.dpToPx(mContext, 50)
                    }
                    else -> {
                    }
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    fun show() {
        try {
            // Shows through the activity's support fragment manager with no tag. An
            // IllegalStateException, such as the fragment manager throws after state is saved, is
            // swallowed, so nothing is shown.
            super.show(mContext!!.supportFragmentManager, null)
        } catch (e: IllegalStateException) {
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // Logs and then defers to the default cancel handling.
        Log.d(TAG, "Dialog canceled")
        super.onCancel(dialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Logs and then defers to the default dismiss handling.
        Log.d(TAG, "Dialog dismissed")
        super.onDismiss(dialog)
    }

}
