/*
 * Exposes the MMS library's push receiver under this app's package, adding nothing.
 */
package com.zenrilor.messaging.receiver;

public class PushReceiver extends com.android.mms.transaction.PushReceiver {}
