/*
 * Callback run once the billing client connection is ready for requests.
 */
package com.zenrilor.messaging.ui.credits

interface ServiceConnectedListener {
    fun onServiceConnected()
}
