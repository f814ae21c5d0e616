/*
 * Callback that receives the View on which a very long click happened.
 */
package com.zenrilor.messaging.interfaces;

import android.view.View;

public interface OnVeryLongClickListener {
    public void onVeryLongClick(View view);
}
