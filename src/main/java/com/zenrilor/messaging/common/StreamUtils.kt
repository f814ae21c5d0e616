/*
 * Copies one stream fully into another and closes both, so callers hand over ownership of the two
 * streams.
 */
package com.zenrilor.messaging.common

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies everything from [input] to [output], then flushes and closes both streams, also when the
 * copy fails part way (the failure is passed on to the caller).
 */
@Throws(IOException::class)
fun writeToOutputAndCleanup(input: InputStream, output: OutputStream) {
    try {
        input.copyTo(output)
        output.flush()
    } finally {
        // The nested finally closes output even when closing input throws; the flush runs only
        // after a complete copy.
        try {
            input.close()
        } finally {
            output.close()
        }
    }
}
