/*
 * Pager adapter for the conversation tabs that passes its tabs and fragment straight to
 * MATabPageAdapter and adds nothing.
 */
package com.zenrilor.messaging.ui.conversationlist

import androidx.fragment.app.Fragment
import com.zenrilor.messaging.ui.views.MATabPageAdapter
import com.zenrilor.messaging.ui.views.MATabPageItem

class ConversationListPagerAdapter2(fragment: Fragment, tabs: List<MATabPageItem>) : MATabPageAdapter(tabs, fragment)
