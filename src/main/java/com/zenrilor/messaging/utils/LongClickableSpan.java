/*
 * An abstract clickable text span whose subclasses must also handle long presses on the widget.
 */
package com.zenrilor.messaging.utils;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class LongClickableSpan extends ClickableSpan {
    public abstract void onLongClick(final View widget);
}
