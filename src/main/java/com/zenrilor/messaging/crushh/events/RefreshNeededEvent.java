/*
 * Event holding a status string and a thread id, both fixed at construction. The no-argument
 * constructor sets the thread id to -1 and the status to an empty string instead of leaving them
 * null.
 */
package com.zenrilor.messaging.crushh.events;

public class RefreshNeededEvent {
    private String newStatus;
    private long threadId;

    public RefreshNeededEvent(){
        threadId = -1L;
        newStatus = "";
    }

    public RefreshNeededEvent(String newStatue, long threadid) {
        newStatus = newStatue;
        threadId = threadid;
    }

    public String getNewStatus() {
        return newStatus;
    }

    public long getThreadId() {
        return threadId;
    }
}
