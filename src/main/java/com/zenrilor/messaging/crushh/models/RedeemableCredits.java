/*
 * Pairs a credit amount with its dollar value for one redemption option, both read by Gson from
 * the credits and dollars keys.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RedeemableCredits implements Serializable {

    @SerializedName("dollars")
    private double redeemableDollars;

    @SerializedName("credits")
    private int redeemableCredits;

    public int getRedeemableCredits() {
        return redeemableCredits;
    }

    public double getRedeemableDollars() {
        return redeemableDollars;
    }
}
