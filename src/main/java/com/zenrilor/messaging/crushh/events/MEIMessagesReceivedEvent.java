/*
 * Event holding the id of the contact whose messages it reports, set once at construction.
 */
package com.zenrilor.messaging.crushh.events;

public class MEIMessagesReceivedEvent {

    private String contactId;

    public MEIMessagesReceivedEvent(String id){
        contactId = id;
    }

    public String getContactId() {
        return contactId;
    }
}
