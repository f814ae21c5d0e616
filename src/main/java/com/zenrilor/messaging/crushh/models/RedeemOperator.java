/*
 * Describes a redemption operator parsed by Gson: numeric id, display name, a recommended flag and
 * its list of RedeemableCredits. The recommended flag has no getter and is read only by compareTo.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RedeemOperator implements Serializable, Comparable<RedeemOperator> {

    @SerializedName("operator_id")
    private int operatorId;

    @SerializedName("name")
    private String operatorName;

    @SerializedName("recommended")
    private boolean isRecommended;

    /**
     * Null when credit_list is absent; returned without copying.
     */
    @SerializedName("credit_list")
    private ArrayList<RedeemableCredits> creditList;

    public ArrayList<RedeemableCredits> getCreditList() {
        return creditList;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public int getOperatorId() {
        return operatorId;
    }

    /**
     * For ids 5 (recommended), 2 and 9, an ascending sort gives 2, 9, 5, so recommended operators
     * end up last.
     */
    @Override
    public int compareTo(RedeemOperator operator) {
        // Non-recommended operators come first, then by ascending operator id
        if (!this.isRecommended && operator.isRecommended) {
            return -1;
        } else if (this.isRecommended && !operator.isRecommended) {
            return 1;
        }

        if (this.getOperatorId() < operator.getOperatorId()) {
            return -1;
        } else if (this.getOperatorId() > operator.getOperatorId()) {
            return 1;
        }

        return 0;
    }
}
