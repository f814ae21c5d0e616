package com.zenrilor.messaging.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrilor.messaging.utils.LongClickLinkMovementMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// MessagingApp is not in the build yet (Part A): a plain Application until it is
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

    /** The tag selector's groups: buttons nested in wrapping layouts, added later, still check one at a time. */
    @Test
    public void radioGroupPlusChecksOneNestedButtonAndColoursIt() {
        Application app = RuntimeEnvironment.getApplication();
        RadioGroupPlus group = new RadioGroupPlus(app);
        LinearLayout row = new LinearLayout(app);
        group.addView(row);
        RadioButton a = new RadioButton(app), b = new RadioButton(app);
        a.setId(View.generateViewId());
        b.setId(View.generateViewId());
        row.addView(a);
        row.addView(b);
        group.updateViews(row);
        group.setCheckedTextColor(0xff0000ff);
        group.setUncheckedTextColor(0xff000000);
        List<Integer> seen = new ArrayList<>();
        group.setOnCheckedChangeListener((g, id) -> seen.add(id));

        a.performClick();
        b.performClick();
        assertFalse(a.isChecked());
        assertTrue(b.isChecked());
        assertEquals(b.getId(), group.getCheckedRadioButtonId());
        assertEquals(0xff0000ff, b.getCurrentTextColor());
        assertEquals(0xff000000, a.getCurrentTextColor());

        group.clearCheck();
        assertEquals(View.NO_ID, group.getCheckedRadioButtonId());
        assertFalse(b.isChecked());
        assertEquals(List.of(a.getId(), b.getId(), View.NO_ID), seen);
    }

    /** A link in a message opens on a tap, but a long press is left to the message's menu. */
    @Test
    public void messageLinkOpensOnTapNotOnLongPress() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        int[] clicks = {0};
        SpannableString s = new SpannableString("see example.com");
        s.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) { clicks[0]++; }
        }, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(s);
        text.setMovementMethod(LongClickLinkMovementMethod.getInstance());
        text.setLayoutParams(new android.view.ViewGroup.LayoutParams(600, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        text.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        text.layout(0, 0, 600, text.getMeasuredHeight());

        press(text, 50);
        assertEquals(1, clicks[0]);
        press(text, ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(1, clicks[0]);
    }

    private static void press(TextView text, long heldMs) {
        long t = SystemClock.uptimeMillis();
        LongClickLinkMovementMethod m = LongClickLinkMovementMethod.getInstance();
        m.onTouchEvent(text, (android.text.Spannable) text.getText(), MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        m.onTouchEvent(text, (android.text.Spannable) text.getText(), MotionEvent.obtain(t, t + heldMs, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
