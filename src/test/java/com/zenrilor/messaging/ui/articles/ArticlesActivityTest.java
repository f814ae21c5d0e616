/*
 * Walks ArticlesActivity's five-page ViewPager. The start button leaves the intro page, moveRight
 * and moveLeft step between pages, the arrows are disabled at the ends, and skip finishes with
 * RESULT_OK. The second test recreates the activity to check that the pager still moves on the new
 * instance. Each move is followed by idling the main looper so the page change has run before the
 * current item is read.
 */
package com.zenrilor.messaging.ui.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.ui.views.CATextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArticlesActivityTest {

    @Test
    public void theIntroPagesStepForwardToTheLastOneAndSkipEndsWithOk() {
        // MessagingApp does these at start
        CAPreferences.init(RuntimeEnvironment.getApplication());
        ThemeManager.init(RuntimeEnvironment.getApplication());
        ActivityController<ArticlesActivity> controller = Robolectric.buildActivity(ArticlesActivity.class).setup();
        ArticlesActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.articles_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // The left arrow starts out disabled because the pager opens on its first page.
        assertFalse(activity.findViewById(R.id.leftArrow).isEnabled());

        // the intro page's start button opens the first step
        activity.findViewById(R.id.articles_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.leftArrow).isEnabled());

        // Six steps from page 1 would reach 7 with no limit; ending on 4, the last of five pages,
        // shows that moveRight stops at the end.
        for (int i = 0; i < 6; i++) activity.moveRight(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getCurrentItem());
        assertFalse(activity.findViewById(R.id.rightArrow).isEnabled());

        activity.moveLeft(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());

        CATextView skip = activity.findViewById(R.id.articles_skip);
        skip.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theIntroPagesStillScrollAfterTheScreenIsRecreated() {
        CAPreferences.init(RuntimeEnvironment.getApplication());
        ThemeManager.init(RuntimeEnvironment.getApplication());
        ActivityController<ArticlesActivity> controller = Robolectric.buildActivity(ArticlesActivity.class).setup();
        controller.recreate();
        // After recreate, get returns the new activity, so the pager and the move used here belong
        // to the recreated screen.
        ArticlesActivity activity = controller.get();
        activity.moveRight(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.articles_pager)).getCurrentItem());
    }
}
