package com.zenrilor.messaging.crushh.events;

/**
 * Carries the path of a group's icon.
 */
public class NewGroupDetailsEvent {
    String groupIconPath;

    /**
     * The path is stored unchanged and may be null.
     */
    public NewGroupDetailsEvent(String groupIconPath){
        this.groupIconPath = groupIconPath;
    }

    public String getGroupIconPath(){
        return groupIconPath;
    }
}
