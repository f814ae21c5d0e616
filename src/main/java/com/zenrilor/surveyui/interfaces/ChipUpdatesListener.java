package com.zenrilor.surveyui.interfaces;

/**
 * Handed to chip lists; the screens that show chips for display only pass an empty one.
 */
public interface ChipUpdatesListener {
}
