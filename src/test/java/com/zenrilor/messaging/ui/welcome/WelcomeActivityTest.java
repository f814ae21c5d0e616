/*
 * Drives WelcomeActivity with a paused looper, so the page change from each arrow click only
 * appears once the main looper is idled. One test pages from 0 to 3 and checks that only the click
 * on the last page sets WELCOME_SEEN, and that this click also finishes the activity. The other
 * two tests tear the activity down in the middle of an arrow click or a swipe back, then run
 * queued main-thread work for a few seconds. They pass as long as nothing throws.
 */
package com.zenrilor.messaging.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

/** The welcome pages, paged with the arrows; the next arrow on the last page ends them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WelcomeActivityTest {

    @Test
    public void arrowsPageThroughTheWelcomeAndTheLastEndsIt() {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // when they are looked up.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.welcome_pager);
        View next = welcome.findViewById(R.id.rightArrow);
        // The adapter has four pages, numbered 0 to 3, and the back arrow is hidden on the first.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.leftArrow).getVisibility());

        // Three clicks move from page 0 to pages 1, 2 and 3; idling after each click lets the
        // pager's queued scroll finish before getCurrentItem is read.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the skip control is hidden and the preference is still false, so
        // reaching the end alone does not mark the welcome as seen.
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.welcome_skip).getVisibility());
        assertFalse(CAPreferences.getBoolean(CAPreference.WELCOME_SEEN));

        // A fourth click on page 3 has no page to move to; instead it finishes the activity and
        // sets WELCOME_SEEN.
        next.performClick();
        assertTrue(welcome.isFinishing());
        assertTrue(CAPreferences.getBoolean(CAPreference.WELCOME_SEEN));
    }

    @Test
    public void leavingTheWelcomeAsThePersonalityChartStartsIsSafe() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.rightArrow).performClick();
        // The activity is destroyed right after the click, and then the looper runs two seconds of
        // posted work; there are no assertions, so the test fails only if that work throws.
        welcome.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void leavingTheWelcomeRightAfterSwipingBackAPageIsSafe() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        View next = welcome.get().findViewById(R.id.rightArrow);
        for (int page = 1; page < 4; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the pager's reports of a swipe back from the last page to the one before
        welcome.get().onPageScrolled(2, 0.5f, 160);
        // An offset of 0 following 0.5 on position 2 reports the swipe as settled back on page 2.
        welcome.get().onPageScrolled(2, 0f, 0);
        welcome.get().findViewById(R.id.welcome_skip).performClick();
        welcome.pause().stop().destroy();
        // Three seconds of looper time after destroy let any work posted by the scroll reports or
        // the skip tap run against the destroyed activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
