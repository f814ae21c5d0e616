package com.zenrilor.messaging.common

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Copies everything [input] holds into [output], then closes both. */
@Throws(IOException::class)
fun writeToOutputAndCleanup(input: InputStream, output: OutputStream) {
    input.use { i -> output.use { o -> i.copyTo(o) } }
}
