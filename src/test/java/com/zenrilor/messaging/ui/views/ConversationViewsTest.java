/*
 * Drives two views from the conversation screens. MicrophoneRecorderView's touch handling is
 * checked through the listener calls it makes, and AvatarView.initialsOf is checked on a range of
 * names.
 */
package com.zenrilor.messaging.ui.views;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationViewsTest {

    /**
     * Builds an event with equal down and event times at height 10, inside the 100-pixel-high
     * view. Only the action and x vary between calls.
     */
    private static MotionEvent touch(int action, float x) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, 10, 0);
    }

    /** The composer's hold-to-record microphone: permission first, then release sends, sliding back cancels. */
    @Test
    public void voiceClipGestureAsksPermissionThenRecordsOrCancels() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(app);
        MicrophoneRecorderView mic = new MicrophoneRecorderView(app);
        // The microphone sits in a 400-pixel-wide parent, and that width is the reference for the
        // slide distances checked below.
        parent.addView(mic, new FrameLayout.LayoutParams(100, 100));
        parent.measure(400, 100);
        parent.layout(0, 0, 400, 100);
        List<String> calls = new ArrayList<>();
        mic.setListener(new MicrophoneRecorderView.Listener() {
            public void onRecordPressed(float downX) { calls.add("pressed"); }
            public void onRecordReleased(float endX) { calls.add("released"); }
            public void onRecordCanceled(float endX) { calls.add("canceled"); }
            public void onRecordMoved(float x, float absoluteX) { }
            public void onRecordPermissionRequired() { calls.add("permission"); }
        });

        mic.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        // Without RECORD_AUDIO the press only asks for permission, and no pressed call follows.
        assertEquals(List.of("permission"), calls);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        calls.clear();
        mic.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        // A 20-pixel slide, from 300 to 280, stays well under 100 pixels, so lifting the finger
        // releases the recording.
        mic.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 280));
        mic.onTouchEvent(touch(MotionEvent.ACTION_UP, 280));
        assertEquals(List.of("pressed", "released"), calls);

        calls.clear();
        mic.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        mic.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150)); // slid back more than a quarter of 400
        mic.onTouchEvent(touch(MotionEvent.ACTION_UP, 150));
        // Here the slide from 300 to 150 covers 150 pixels, past the 100-pixel mark, so the same
        // lift cancels instead.
        assertEquals(List.of("pressed", "canceled"), calls);
    }

    @Test
    public void avatarInitialsComeFromFirstAndLastWordAndSkipUnknownNames() {
        // Runs of spaces leave no empty word, only the first and last words count, and letters are
        // upper-cased. A name whose words start with no letter gives an empty string, as does
        // null.
        assertEquals("JD", AvatarView.initialsOf("john  doe"));
        assertEquals("JD", AvatarView.initialsOf("John Ronald Doe"));
        assertEquals("A", AvatarView.initialsOf("alice"));
        assertEquals("", AvatarView.initialsOf("##"));
        assertEquals("", AvatarView.initialsOf("+1 555 0100"));
        assertEquals("", AvatarView.initialsOf(null));
    }
}
