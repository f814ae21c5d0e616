/*
 * Event describing the result of one import: contact name, message count, an error flag and the
 * ImportType, all fixed at construction. The constructor takes the error flag before the import
 * type, which differs from the field order, so callers must pass arguments in that order.
 */
package com.zenrilor.messaging.crushh.events;

import com.zenrilor.whatsapp.ImportType;

public class WhatsAppImportEvent {
    private String contactName;
    private int numberOfMessages;
    private ImportType eventImportType;
    private boolean error;


    public WhatsAppImportEvent(String contactName, int numberOfMessages,boolean isError, ImportType importType){
        this.contactName =  contactName;
        this.numberOfMessages = numberOfMessages;
        eventImportType = importType;
        this.error = isError;
    }

    public ImportType getEventImportType() {
        return eventImportType;
    }

    public int getNumberOfMessages() {
        return numberOfMessages;
    }

    public String getContactName() {
        return contactName;
    }

    public boolean isError() {
        return error;
    }
}
