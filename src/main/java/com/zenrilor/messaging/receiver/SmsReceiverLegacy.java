/*
 * Registers MessagingReceiver under this second name, overriding nothing.
 */
package com.zenrilor.messaging.receiver;

public class SmsReceiverLegacy extends MessagingReceiver {}
