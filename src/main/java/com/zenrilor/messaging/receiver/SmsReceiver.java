/*
 * Registers MessagingReceiver under this receiver name, overriding nothing.
 */
package com.zenrilor.messaging.receiver;

public class SmsReceiver extends MessagingReceiver {}
