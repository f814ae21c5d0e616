/*
 * A checked exception that carries only a detail message to its caller.
 */
package com.zenrilor.messaging.utils;

public class CannotCompressException extends Exception {

    public CannotCompressException(String message) {
        super(message);
    }
}
