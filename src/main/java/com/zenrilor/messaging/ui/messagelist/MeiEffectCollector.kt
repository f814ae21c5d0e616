/*
 * Reacts to effects emitted by the Mei panel's ViewModel by forwarding each one to the hosting
 * fragment or its activity.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.ui.mei.MeiPanelViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class MeiEffectCollector(
    private val fragment: MessageListFragment
) : FlowCollector<MeiPanelViewModel.Effect> {
    override suspend fun emit(value: MeiPanelViewModel.Effect) {
        // Only two effect types cause any action, and every other effect is ignored. When the
        // fragment has no activity, or its activity is not a MessageListActivity, the autopilot
        // refresh is skipped.
        when (value) {
            is MeiPanelViewModel.Effect.AutopilotConfigChanged -> {
                (fragment.activity as? MessageListActivity)?.refreshAutopilotFromServer()
            }
            is MeiPanelViewModel.Effect.ReminderScheduled -> {
                fragment.handleReminderPermissions(value)
            }
            else -> {}
        }
    }
}
