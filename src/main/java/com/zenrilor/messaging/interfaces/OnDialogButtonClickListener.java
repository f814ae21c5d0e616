/*
 * Callback pair for a dialog's positive and negative button clicks.
 */
package com.zenrilor.messaging.interfaces;

public interface OnDialogButtonClickListener {
    void onPositiveButtonClicked();
    void onNegativeButtonClicked();
}
