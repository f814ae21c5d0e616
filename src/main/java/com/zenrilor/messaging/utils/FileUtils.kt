/*
 * Provides blocking stream and file helpers. filePathToBytes reads a whole file into memory, and
 * copy moves bytes between streams or from a stream into a file.
 */
package com.zenrilor.messaging.utils

import com.zenrilor.messaging.common.writeToOutputAndCleanup
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
    @JvmStatic
    fun filePathToBytes(path: String?): ByteArray {
        val file = File(path)
        var bytes: ByteArray? = null
        var buf: BufferedInputStream? = null
        try {
            // The array is sized from file.length(). A missing file is rethrown, and other I/O
            // errors are only printed before the array is returned.
            bytes = ByteArray(file.length().toInt())
            buf = BufferedInputStream(FileInputStream(file))
            buf.read(bytes, 0, bytes.size)
            buf.close()
        } catch (e: FileNotFoundException) {
            throw e
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bytes!!
    }


    @JvmStatic
    @Throws(Exception::class)
    fun copy(input: InputStream?, output: OutputStream?): Int {
        // Uses 2048-byte chunks. For example, a 5000-byte stream may arrive as 2048, 2048 and 904
        // bytes, giving a total of 5000.
        val buf = ByteArray(0x800)
        var total = 0
        val `in` = BufferedInputStream(input, 0x800)
        val out = BufferedOutputStream(output, 0x800)
        try {
            var count: Int = 0
            while (`in`.read(buf, 0, buf.size).also { count = it } != -1) {
                out.write(buf, 0, count)
                total += count
            }
            out.flush()
            return total
        } finally {
            try {
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                `in`.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

    }

    @Throws(IOException::class)
    fun copy(`in`: InputStream, dst: File) {
        // FileOutputStream creates or truncates dst before the streams are passed to
        // writeToOutputAndCleanup.
        writeToOutputAndCleanup(`in`, FileOutputStream(dst))
    }
}
