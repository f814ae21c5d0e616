/*
 * Adds nothing to Record rows: both its header and value cells are empty strings.
 */
package com.zenrilor.messaging.crushh.models;

public class Sms {
    public static String getHeaders() {
        return "";
    }

    public String getSmsValues(){
        return "";
    }

    @Override
    public String toString() {
        return getSmsValues();
    }
}
