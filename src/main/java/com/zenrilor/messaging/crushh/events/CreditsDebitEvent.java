/*
 * Event object carrying a credit change amount and the resulting balance as text; the no-argument
 * constructor leaves the amount at 0 and the balance null.
 */
package com.zenrilor.messaging.crushh.events;

public class CreditsDebitEvent {
    private double mDiff;
    private String mCurrentValue;

    public CreditsDebitEvent(){}

    public CreditsDebitEvent(double diff, String currentBal){
        mDiff = diff;
        mCurrentValue = currentBal;
    }

    public double getmDiff() {
        return mDiff;
    }

    public String getmCurrentValue() {
        return mCurrentValue;
    }
}
