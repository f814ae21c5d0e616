/*
 * Holds one row's list position, its index label and its editable response text.
 */
package com.zenrilor.messaging.ui.settings;

import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;

class ViewHolder {
    int position;
    CATextView mResponseIndex;
    MAEditText mResponse;
}
