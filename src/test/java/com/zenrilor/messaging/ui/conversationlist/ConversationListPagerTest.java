package com.zenrilor.messaging.ui.conversationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrilor.messaging.ui.views.MATabPageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConversationListPagerTest {

    /** Before the tabs are known the label pager shows one loading page; then one page per tab. */
    @Test
    public void pagerShowsALoadingPageUntilTabsComeThenOnePagePerTab() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        ConversationListPagerAdapter2 empty = new ConversationListPagerAdapter2(host, Collections.emptyList());
        assertEquals(1, empty.getItemCount());
        assertTrue(empty.createFragment(0) instanceof BlankLoadingFragment);

        MATabPageItem tab = BlankLoadingFragment.newInstance();
        ConversationListPagerAdapter2 tabs = new ConversationListPagerAdapter2(host, Arrays.asList(tab, tab, tab));
        assertEquals(3, tabs.getItemCount());
        assertTrue(tabs.createFragment(2) instanceof BlankLoadingFragment);
    }

    /** The ViewPager adapter shows the tabs it is given, and the loading page while there are none. */
    @Test
    public void viewPagerAdapterShowsTheTabsItIsGiven() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        assertEquals(1, new ConversationListPagerAdapter(host, Collections.emptyList()).getCount());
        MATabPageItem tab = BlankLoadingFragment.newInstance();
        assertEquals(3, new ConversationListPagerAdapter(host, Arrays.asList(tab, tab, tab)).getCount());
    }
}
