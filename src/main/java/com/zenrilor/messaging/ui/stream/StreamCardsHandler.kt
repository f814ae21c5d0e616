/*
 * Walks a message cursor one row at a time through the loader, then waits in the background for
 * the loader's results before reporting completion. Each onDone call advances the cursor, builds a
 * Message from the new row and passes it to loader.myFunction with this handler, so the loader
 * calls back here after each message. Once the cursor is empty or on its last row, a task on the
 * app executor polls the loader's counters every 100 ms for up to 30 seconds, then notifies the
 * listener.
 */
package com.zenrilor.messaging.ui.stream

import android.database.Cursor
import android.util.Log
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.StreamResultsResponseListener
import java.util.concurrent.Executor

class StreamCardsHandler(private val messages: Cursor,
 private val loader : StreamListLoader,
 private val listener: StreamResultsResponseListener) : StreamListLoader.MyHandler{

    override fun onDone() {
        // An empty cursor or one already on its last row ends the walk and starts the wait.
        if(!messages.isLast && messages.count > 0){
            messages.moveToNext()
            val message = Message()
            message.fillFromCursor(messages)

            loader.myFunction(this, message)
        }else{
            Log.d(StreamListLoader.TAG, "All Batch Calls Done ")
            val mExecutor: Executor = MessagingApp.getApplication().mExecutor
            mExecutor.execute {
                Log.d(StreamListLoader.TAG, "Going to the loop ")
                var timeWaited = 0
                while (timeWaited < 30000) {
                    Log.d(StreamListLoader.TAG, "Running the loop waited $timeWaited")
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    timeWaited += 100
                    Log.d(StreamListLoader.TAG, "messagesProcessed ${loader.messagesProcessed} messagesProcessedWithResults ${loader.messagesProcessedWithResults}")
                    Log.d(StreamListLoader.TAG, "messagesProcessedWithSuccessResults ${loader.messagesProcessedWithSuccessResults}")
                    // A finishing or destroyed activity ends the wait after the current pass.
                    if (loader.activity!!.isFinishing || loader.activity!!.isDestroyed) {
                        timeWaited = 30000
                    }
                    // Stops once results match the processed count; with both counters at zero
                    // this holds on the first pass, after 100 ms.
                    if (loader.messagesProcessed <= loader.messagesProcessedWithResults) {
                        Log.d(StreamListLoader.TAG, "The loop has finished by arraylist $timeWaited")
                        timeWaited = 30000
                    }
                }

                // If the activity is finishing or gone, the counters are left as they are and the
                // listener is not told.
                if (loader.activity?.isFinishing == true || loader.activity?.isDestroyed == true)
                    return@execute
                // Counters are reset before notifying so the next batch counts from zero.
                loader.messagesProcessed =0
                loader.messagesProcessedWithResults =0
                listener.onDone()
            }
        }
    }
}
