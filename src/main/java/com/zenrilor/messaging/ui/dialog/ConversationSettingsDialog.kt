/*
 * Shows a one-checkbox dialog for a single conversation's notification preference. Create it with
 * newInstance, call setContext, then call show. show reads the current value through
 * ConversationPrefsHelper and writes the checkbox state back only when Save is pressed.
 */
package com.zenrilor.messaging.ui.dialog

import android.widget.CheckBox
import android.widget.LinearLayout
import com.zenrilor.R
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.ui.base.CACompatActivity

/**
 * The notification settings of one thread: whether its messages notify.
 */
class ConversationSettingsDialog private constructor(
    private val conversationId: Long,
    private val title: String?
) {
    /**
     * Nullable and settable after construction, so the same instance can be built before an
     * activity is at hand; show quietly does nothing while it is null.
     */
    private var context: CACompatActivity? = null

    fun setContext(context: CACompatActivity?): ConversationSettingsDialog {
        this.context = context
        return this
    }

    fun show() {
        val ctx = context ?: return
        // Negative ids open nothing, while zero and above go on to build the dialog.
        if (conversationId < 0) return
        val prefs = ConversationPrefsHelper(ctx, conversationId)
        val notifications = CheckBox(ctx).apply {
            setText(R.string.conversation_notifications)
            isChecked = prefs.notificationsEnabled
        }
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(notifications)
        }
        // A null title falls back to the generic settings string. Cancel only closes the dialog,
        // so toggling the box and cancelling leaves the stored preference as it was; Save passes
        // the box's state at the moment it is pressed.
        CADialog()
            .setContext(ctx)
            .setTitle(title ?: ctx.getString(R.string.menu_notification_settings))
            .setCustomView(content)
            .setNegativeButton(R.string.cancel)
            .setPositiveButton(R.string.save) { prefs.toggleNotifications(notifications.isChecked) }
            .show()
    }

    companion object {
        @JvmStatic
        fun newInstance(conversationId: Long, title: String?) = ConversationSettingsDialog(conversationId, title)
    }
}
