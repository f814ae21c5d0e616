/*
 * Callbacks a label row uses to report a changed label or a removed row.
 */
package com.zenrilor.messaging.ui.labels;

public interface LabelUpdateListener {
    void onUpdate(Long labelId);
    void onRemove(int position);
}
