/*
 * A single shared instance tracks when a press on a link began and highlights that link by
 * selecting its span range. On the matching up it decides between a click and a long press by how
 * long the link was held, using linkAt to turn each touch into a text offset. Because the instance
 * is shared, the stored time is that of the latest down on any view using it.
 */
package com.zenrilor.messaging.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Opens a link in a message on a tap, like LinkMovementMethod, but leaves a long press to the
 * view: a link held past the long-press timeout is not opened, so the message's long-press menu
 * shows instead; a touch outside any link is not consumed either.
 */
public class LongClickLinkMovementMethod extends LinkMovementMethod {

    private static LongClickLinkMovementMethod sInstance;

    private long mDownTime;

    public static LongClickLinkMovementMethod getInstance() {
        if (sInstance == null) sInstance = new LongClickLinkMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            // Moves are ignored and a cancel only clears the highlight, so a press that scrolls
            // away leaves nothing selected.
            if (action == MotionEvent.ACTION_CANCEL) Selection.removeSelection(buffer);
            return false;
        }
        ClickableSpan link = linkAt(widget, buffer, event);
        if (link == null) {
            Selection.removeSelection(buffer);
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = event.getEventTime();
            Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link));
            // Not consumed, so the view still sees the press and can start its long click.
            return false;
        }
        Selection.removeSelection(buffer);
        // E.g. with a 400 ms timeout, an up 250 ms after the down opens the link and one 600 ms
        // after does not.
        if (event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout()) {
            link.onClick(widget);
            return true;
        }
        return false;
    }

    private static ClickableSpan linkAt(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) return null;
        // Converts the touch point to layout coordinates: minus the total padding, plus the
        // scroll.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // Without this check, a tap in the empty space past a line's end would map to its last
        // character and could hit a link there.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null;
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
