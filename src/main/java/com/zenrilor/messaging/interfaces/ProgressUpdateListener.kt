/*
 * Callback pair reporting integer progress and completion, implemented by SecondBatchDBSync's
 * anonymous listener.
 */
package com.zenrilor.messaging.interfaces

interface ProgressUpdateListener {

    fun onDone()

    fun onProgressUpdate(current: Int)
}
