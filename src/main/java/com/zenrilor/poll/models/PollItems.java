/*
 * Wrapper for a reply with poll_list and user_id; getPollList hands back the stored list itself,
 * not a copy.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An item of Polls
 */
public class PollItems implements Serializable {

    @SerializedName("poll_list")
    private ArrayList<PollItem> pollList;

    @SerializedName("user_id")
    private int userId;

    public ArrayList<PollItem> getPollList() {
        return pollList;
    }

    public int getUserId() {
        return userId;
    }
}
