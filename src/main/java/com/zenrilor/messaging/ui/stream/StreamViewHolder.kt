/*
 * Base holder for stream list rows, with public per-message fields, that subscribes to theme and
 * background preference changes through LiveViewManager; setLiveViewCallback registers under both
 * preferences and onDestroy removes both.
 */
package com.zenrilor.messaging.ui.stream

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView

abstract class StreamViewHolder(
    itemview: View,
) : RecyclerView.ViewHolder(itemview) {

    var messageId: Long = 0
    var messageType: String? = null
    var messageTime: Long = 0
    var streamCardsData: String? = null
    var streamCardsDisplayedCounter = 0

    var mimeType: String? = null
    var data: String? = null

    var sim: String? = null
    var _richCardsContainer: LinearLayout? = null

    var streamCardsProcessed = false

    fun setLiveViewCallback(liveView: LiveView) {
        LiveViewManager.registerView(CAPreference.THEME, this, liveView)
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, liveView)
    }

    /**
     * Open so subclasses can add cleanup; an override has to call super, or both LiveViewManager
     * registrations stay in place.
     */
    open fun onDestroy() {
        LiveViewManager.unRegisterView(CAPreference.THEME, this)
        LiveViewManager.unRegisterView(CAPreference.BACKGROUND, this)
    }
}
