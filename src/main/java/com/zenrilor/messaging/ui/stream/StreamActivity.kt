/*
 * Hosts one stream fragment for one conversation. On first creation onCreate resolves the
 * conversation from the intent, titles the screen with it and puts the fragment from
 * StreamInstanceManager into stream_container. On recreation the fragment manager restores that
 * fragment, so nothing is added again. The tracker lives as long as the activity and is emptied in
 * onDestroy.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Bundle
import com.zenrilor.R
import com.zenrilor.messaging.common.VisibilityTracker
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.ui.base.CACompatActivity

/**
 * Shows the stream of one conversation on its own screen: the conversation comes as the extra
 * "conversation", or by its id in "conversation_id". The screen owns the visibility tracker with
 * which the stream's cards report their impressions.
 */
class StreamActivity : CACompatActivity() {

    @JvmField
    val mVisibilityTracker = VisibilityTracker()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream)
        showBackButton(true)
        if (savedInstanceState == null) {
            // Three fallbacks are tried in order: the parcelled conversation, then a database
            // lookup by id (-1 when the extra is missing), then an empty Conversation with id -1.
            // So conversation is never null here.
            val conversation = intent.getParcelableExtra<Conversation>(StreamInstanceManager.ARG_CONVERSATION)
                ?: DataSource.getConversation(this, intent.getLongExtra(StreamInstanceManager.ARG_CONVERSATION_ID, -1L))
                ?: Conversation(id = -1L)
            title = conversation.title
            supportFragmentManager.beginTransaction()
                .replace(R.id.stream_container, StreamInstanceManager.newInstance(conversation, label = Label(-1L)))
                .commit()
        }
    }

    override fun onDestroy() {
        mVisibilityTracker.clear()
        super.onDestroy()
    }
}
