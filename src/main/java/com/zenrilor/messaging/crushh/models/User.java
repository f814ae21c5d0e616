package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user as CrushhUtils keeps it in the preferences (Gson, under "SP_LOGGED_IN_USER");
 * its id is the user's contact id that the Mei message screens are opened with.
 */
public class User {

    @SerializedName("id")
    public String id;
}
