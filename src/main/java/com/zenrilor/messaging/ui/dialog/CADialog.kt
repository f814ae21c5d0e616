/*
 * A DialogFragment whose setters only record the title, message, icon, views, menu or list, and
 * buttons. onCreateDialog then builds a rounded panel from them, in a fixed order. setContext must
 * come first, because the resource overloads resolve their text through that activity and get null
 * without it. Every button and list row runs its listener, then closes the dialog with
 * dismissAllowingStateLoss. The activity is told of configuration changes through
 * setOnDialogConfigurationChanged, so that onStart can set the width again, and it is released in
 * onDestroy.
 */
package com.zenrilor.messaging.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import androidx.annotation.ArrayRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.interfaces.DialogOnConfigurationChanged
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.CATextView

/**
 * The app's dialog, built step by step: title, icon, message, custom views, a menu (items with ids)
 * or a list, and up to three buttons. A button's listener runs, then the dialog closes. Shown on
 * the screen given with setContext.
 */
open class CADialog : DialogFragment(), DialogOnConfigurationChanged {

    /** Hears that the user cancelled the dialog (back, or a tap outside), and that it closed. */
    interface OnDialogCancelListener {
        /**
         * Runs when the user cancels the dialog, not when a button closes it.
         */
        fun onCancel()

        /** The dialog closed, whatever closed it. */
        fun onDismissed() {}
    }

    @JvmField
    protected var mContext: CACompatActivity? = null

    private var mTitleText: String? = null
    private var mMessageText: CharSequence? = null
    /**
     * 0 means no icon.
     */
    @DrawableRes
    private var mIconRes = 0
    /**
     * Read only when the dialog is built, as are the other flags below, so changing one after show
     * has no effect.
     */
    private var mThemedIcon = true
    private var mDialogThemed = false
    private var mButtonsWithBackground = true
    private var mPositiveEnabled = true
    private var mCancelOnTouchOutside = true
    private var mCustomView: View? = null
    private var mCustom2View: View? = null

    private var mPositiveText: String? = null
    private var mNeutralText: String? = null
    private var mNegativeText: String? = null
    private var mPositiveListener: View.OnClickListener? = null
    private var mNeutralListener: View.OnClickListener? = null
    private var mNegativeListener: View.OnClickListener? = null

    /**
     * Kept parallel to mMenuItemIds: item i has id i.
     */
    private val mMenuItems = ArrayList<String>()
    private val mMenuItemIds = ArrayList<Long>()
    private var mMenuListener: AdapterView.OnItemClickListener? = null
    /**
     * The elements may be null, and a null element is shown as an empty row.
     */
    private var mListItems: Array<out CharSequence?>? = null
    private var mListListener: AdapterView.OnItemClickListener? = null
    private var mCancelListener: OnDialogCancelListener? = null

    fun setContext(context: CACompatActivity): CADialog {
        mContext = context
        return this
    }

    /**
     * Without a context set beforehand, this sets a null title and no title row is shown.
     */
    fun setTitle(@StringRes resource: Int): CADialog = setTitle(mContext?.getString(resource))

    fun setTitle(title: String?): CADialog {
        mTitleText = title
        return this
    }

    /**
     * getText keeps the resource's styling, where getString would drop it.
     */
    fun setMessage(@StringRes resource: Int): CADialog = setMessage(mContext?.getText(resource))

    fun setMessage(message: CharSequence?): CADialog {
        mMessageText = message
        return this
    }

    fun setIcon(@DrawableRes resId: Int): CADialog {
        mIconRes = resId
        return this
    }

    /**
     * When false, the icon keeps its own colours and is not tinted.
     */
    fun setThemedIcon(themedIcon: Boolean) {
        mThemedIcon = themedIcon
    }

    /** The dialog's panel in the theme colour instead of the background colour. */
    fun setDialogThemed(themed: Boolean) {
        mDialogThemed = themed
    }

    fun setButtonsWithBackground(withBackground: Boolean) {
        mButtonsWithBackground = withBackground
    }

    fun setEnabledPositive(enabled: Boolean) {
        mPositiveEnabled = enabled
    }

    fun setCancelOnTouchOutside(cancel: Boolean): CADialog {
        mCancelOnTouchOutside = cancel
        return this
    }

    fun setOnDialogCancelListener(listener: OnDialogCancelListener?): CADialog {
        mCancelListener = listener
        return this
    }

    fun setCustomView(view: View?): CADialog {
        mCustomView = view
        return this
    }

    /** A second custom view, under the menu. */
    fun setCustom2View(view: View?): CADialog {
        mCustom2View = view
        return this
    }

    @JvmOverloads
    /** Wires the reaction row set with setCustom2View to listener and marks the selected reaction. */
    fun buildCustom2View(listener: View.OnClickListener, selectedFlag: Int): CADialog {
        (mCustom2View as? com.zenrilor.messaging.ui.views.FlagMessageView)?.setFlagListener(listener, selectedFlag)
        return this
    }

    fun setPositiveButton(@StringRes resource: Int, listener: View.OnClickListener? = null): CADialog =
        setPositiveButton(mContext?.getString(resource), listener)

    @JvmOverloads
    fun setPositiveButton(text: String?, listener: View.OnClickListener? = null): CADialog {
        mPositiveText = text
        mPositiveListener = listener
        return this
    }

    @JvmOverloads
    fun setNeutralButton(@StringRes resource: Int, listener: View.OnClickListener? = null): CADialog =
        setNeutralButton(mContext?.getString(resource), listener)

    @JvmOverloads
    fun setNeutralButton(text: String?, listener: View.OnClickListener? = null): CADialog {
        mNeutralText = text
        mNeutralListener = listener
        return this
    }

    @JvmOverloads
    fun setNegativeButton(@StringRes resource: Int, listener: View.OnClickListener? = null): CADialog =
        setNegativeButton(mContext?.getString(resource), listener)

    @JvmOverloads
    fun setNegativeButton(text: String?, listener: View.OnClickListener? = null): CADialog {
        mNegativeText = text
        mNegativeListener = listener
        return this
    }

    /** Adds a menu item; a tap hands its id to the menu's listener. */
    fun addMenuItem(@StringRes resource: Int, id: Long): CADialog = addMenuItem(mContext?.getString(resource) ?: "", id)

    fun addMenuItem(title: String, id: Long): CADialog {
        mMenuItems.add(title)
        mMenuItemIds.add(id)
        return this
    }

    /** Makes the added items a menu; a tap runs the listener with the item's id, then closes. */
    fun buildMenu(listener: AdapterView.OnItemClickListener?): CADialog {
        mMenuListener = listener
        return this
    }

    /** A list of texts; a tap runs the listener with the position, then closes. */
    fun setItems(items: Array<out CharSequence?>, listener: AdapterView.OnItemClickListener?): CADialog {
        mListItems = items
        mListListener = listener
        return this
    }

    /** A list of the texts of an array resource, as setItems above. */
    fun setItems(@ArrayRes items: Int, listener: AdapterView.OnItemClickListener?): CADialog =
        setItems(mContext?.resources?.getTextArray(items) ?: emptyArray(), listener)

    fun show() {
        // With no context there is no fragment manager, so the dialog is not shown.
        val context = mContext ?: return
        try {
            super.show(context.supportFragmentManager, null)
        } catch (e: IllegalStateException) {
            // The screen saved its state: a dialog can no longer be added.
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context, DialogFragment's plain dialog is returned and none of the recorded
        // content is used.
        val context = mContext ?: return super.onCreateDialog(savedInstanceState)
        val dialog = Dialog(context)
        // A window feature must be requested before setContentView below, or Android throws.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // A transparent window lets the rounded corners of the panel show instead of a square
        // frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(mCancelOnTouchOutside)

        // The themed panel uses the theme colour with on-colour text; otherwise it uses the
        // background colour with on-background text.
        val panelColor = if (mDialogThemed) ThemeManager.getColor() else ThemeManager.getBackgroundColor()
        val textPrimary = if (mDialogThemed) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary()
        val textSecondary = if (mDialogThemed) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary()
        val pad = Units.dpToPx(context, 20)

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        // The bottom gets half the padding, because the button bar adds its own top margin.
        root.setPadding(pad, pad, pad, pad / 2)
        root.background = GradientDrawable().apply {
            cornerRadius = Units.dpToPx(context, 12).toFloat()
            setColor(panelColor)
        }

        if (mIconRes != 0) {
            val icon = ImageView(context)
            icon.setImageResource(mIconRes)
            // On a themed panel the tint is the primary text colour, since the theme colour would
            // not show against the panel.
            if (mThemedIcon) icon.setColorFilter(if (mDialogThemed) textPrimary else ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            root.addView(icon, LinearLayout.LayoutParams(Units.dpToPx(context, 48), Units.dpToPx(context, 48)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = pad / 2
            })
        }
        mTitleText?.let {
            val title = CATextView(context)
            title.setType(5)
            title.text = it
            title.setTextColor(textPrimary)
            root.addView(title)
        }
        mMessageText?.let {
            // A long message scrolls inside its own view, leaving the title and buttons in place.
            val scroll = ScrollView(context)
            val message = CATextView(context)
            message.setType(2)
            message.text = it
            message.setTextColor(textSecondary)
            message.setPadding(0, pad / 2, 0, pad / 2)
            scroll.addView(message)
            root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        mCustomView?.let { addDetached(root, it) }
        if (mMenuItems.isNotEmpty()) {
            // Each row's id is the one given to addMenuItem. For example, after items with ids 7
            // and 3, a tap on the second row gives the listener position 1 and id 3.
            root.addView(listOf(context, mMenuItems.toTypedArray(), { position -> mMenuItemIds[position] }, mMenuListener, textPrimary))
        }
        mListItems?.let { items ->
            val texts = Array(items.size) { items[it]?.toString() ?: "" }
            // For a plain list the id equals the position.
            root.addView(listOf(context, texts, { position -> position.toLong() }, mListListener, textPrimary))
        }
        mCustom2View?.let { addDetached(root, it) }

        if (mPositiveText != null || mNeutralText != null || mNegativeText != null) {
            val bar = LinearLayout(context)
            bar.orientation = LinearLayout.HORIZONTAL
            // The buttons are right-aligned in the order neutral, negative, positive, which puts
            // positive at the far right.
            bar.gravity = Gravity.END
            mNeutralText?.let { bar.addView(button(context, it, mNeutralListener, false)) }
            mNegativeText?.let { bar.addView(button(context, it, mNegativeListener, false)) }
            // The enabled state is applied only to the positive button.
            mPositiveText?.let { bar.addView(button(context, it, mPositiveListener, true).apply { isEnabled = mPositiveEnabled }) }
            root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = pad / 2
            })
        }

        dialog.setContentView(root)
        // Registers the dialog so that a configuration change reaches onConfigurationChanged.
        // onDestroy clears the registration.
        context.setOnDialogConfigurationChanged(this)
        return dialog
    }

    private fun addDetached(root: LinearLayout, view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        root.addView(view)
    }

    private fun listOf(
        context: CACompatActivity, texts: Array<String>, idOf: (Int) -> Long,
        listener: AdapterView.OnItemClickListener?, textColor: Int
    ): ListView {
        val list = ListView(context)
        val base = ArrayAdapter(context, android.R.layout.simple_list_item_1, texts)
        // The wrapper reuses ArrayAdapter's row views but reports idOf's ids, so the click
        // listener receives the menu id rather than the position.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = texts.size
            override fun getItem(position: Int) = texts[position]
            override fun getItemId(position: Int) = idOf(position)
            override fun hasStableIds() = true
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
                base.getView(position, convertView, parent!!).also {
                    (it as? android.widget.TextView)?.setTextColor(textColor)
                }
        }
        list.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            listener?.onItemClick(parent, view, position, id)
            dismissAllowingStateLoss()
        }
        return list
    }

    private fun button(context: CACompatActivity, text: String, listener: View.OnClickListener?, positive: Boolean): CATextView {
        val button = CATextView(context)
        button.text = text
        val pad = Units.dpToPx(context, 12)
        button.setPadding(pad, pad, pad, pad)
        // Only the positive button gets a filled background, and only while mButtonsWithBackground
        // is true. The other buttons are plain text in the accent colour.
        if (mButtonsWithBackground && positive) {
            button.background = ThemeManager.getPressedColorRippleDrawableButton()
            button.setTextColor(ThemeManager.getTextOnColorPrimary())
        } else {
            button.setTextColor(if (mDialogThemed) ThemeManager.getTextOnColorPrimary() else ThemeManager.getColor())
        }
        button.setOnClickListener { v ->
            listener?.onClick(v)
            // Closing allows state loss, so a tap that comes after the activity saved its state
            // does not throw.
            dismissAllowingStateLoss()
        }
        return button
    }

    override fun onStart() {
        super.onStart()
        val context = mContext ?: return
        // The dialog takes 90% of the screen width, so on a 1080 px wide screen it is 972 px. Its
        // height follows the content.
        dialog?.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onConfigurationChanged() {
        // Running onStart again takes the new screen width after a rotation.
        onStart()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        mCancelListener?.onCancel()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mCancelListener?.onDismissed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The activity no longer holds this dialog after it is destroyed.
        mContext?.setOnDialogConfigurationChanged(null)
    }
}
