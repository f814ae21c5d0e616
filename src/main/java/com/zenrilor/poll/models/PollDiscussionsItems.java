/*
 * Wrapper for a JSON reply holding conversation_list and user_id. getPollList returns the stored
 * list itself, which is null if the key was absent.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * PollDiscussionsItems
 */
public class PollDiscussionsItems implements Serializable {

    @SerializedName("conversation_list")
    private ArrayList<PollDiscussionsItem> pollList;

    @SerializedName("user_id")
    private int userId;

    public ArrayList<PollDiscussionsItem> getPollList() {
        return pollList;
    }

    public int getUserId() {
        return userId;
    }
}
