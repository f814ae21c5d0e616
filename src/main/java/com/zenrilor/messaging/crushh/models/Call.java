/*
 * Holds a row of call fields and renders it as semicolon-separated text, with each value prefixed
 * by ';'. getHeaders returns the matching column names in the same order. Every value starts as an
 * empty string, and this class has no setters.
 */
package com.zenrilor.messaging.crushh.models;

public class Call {
    private String duration = "";
    private String numbertype ="";
    private String is_read = "";
    private String _new ="";
    private String numberlabel ="";

    public static String getHeaders(){
        return ";Duration;numbertype;is_read;new;numberlabel";
    }

    public String getCallValues() {
        return ";" + duration + ";" + numbertype + ";" + is_read + ";" + _new + ";" + numberlabel;
    }

    @Override
    public String toString() {
        return getCallValues();
    }

}
