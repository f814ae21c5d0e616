/*
 * Callback that receives selected SpinnerItem values as a HashSet, so duplicates collapse by
 * SpinnerItem's equals and hashCode.
 */
package com.zenrilor.poll.interfaces;

import com.zenrilor.poll.models.SpinnerItem;

import java.util.HashSet;

/**
 * SpinnerOnItemSelectedListener interface
 */
public interface SpinnerOnItemSelectedListener {

    void onItemSelected(HashSet<SpinnerItem> selectedItems);
}
