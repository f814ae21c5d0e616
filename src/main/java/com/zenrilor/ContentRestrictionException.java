/*
 * Unchecked exception with an optional message, so callers need not declare or catch it.
 */
package com.zenrilor;

/**
 * Thrown by a ContentRestriction check when a message or one of its parts breaks a limit: its
 * size, or a content type the message may not carry.
 */
public class ContentRestrictionException extends RuntimeException {

    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String msg) {
        super(msg);
    }
}
