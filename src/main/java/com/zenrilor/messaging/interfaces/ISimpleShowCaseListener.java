package com.zenrilor.messaging.interfaces;

import com.zenrilor.messaging.ui.views.SimpleShowCaseView;

/**
 * Interface definition for a callback to be invoked when something
 * relevant happens in {@link SimpleShowCaseView}
 */
public interface ISimpleShowCaseListener {
    /**
     * Called when {@link SimpleShowCaseView} is displayed
     */
    public void onShowcaseDisplayed(SimpleShowCaseView simpleShowCaseView);

    /**
     * Called when {@link SimpleShowCaseView} is dismissed
     */
    public void onShowcaseDismissed(SimpleShowCaseView simpleShowCaseView);
}
