/*
 * Callbacks a choice list makes when the choice at a given index is removed or edited.
 */
package com.zenrilor.surveyui.interfaces;

/**
 * Told when a choice of a multiple-choice question is removed or edited, by its 0-based index.
 */
public interface MultichoiceUpdatesListener {
    void removeItem(int positionChoice);

    void modifiedItem(int positionChoice);
}
