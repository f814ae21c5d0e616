package com.zenrilor.messaging.interfaces;

/**
 * An interface for embedder to provide recipients.
  */
public interface RecipientProvider {
    /**
     * @return a String array of recipients
     */
    String[] getRecipientAddresses();
}
