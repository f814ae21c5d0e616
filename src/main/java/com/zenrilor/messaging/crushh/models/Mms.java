/*
 * Supplies the Images column for Record rows: getHeaders gives the header cell and getMmsValues
 * the matching value cell.
 */
package com.zenrilor.messaging.crushh.models;

public class Mms {
    private int imagesAmount;

    public Mms() {
    }

    public Mms(int imagesAmount) {
        this.imagesAmount = imagesAmount;
    }

    public static String getHeaders() {
        return ";Images";
    }

    public String getMmsValues() {
        // Quotes the count, so 3 becomes ;"3" and a no-argument instance yields ;"0".
        return String.format(";\"%s\"", imagesAmount);
    }


    @Override
    public String toString() {
        return getMmsValues();
    }
}
