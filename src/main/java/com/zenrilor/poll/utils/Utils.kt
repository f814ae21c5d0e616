/*
 * Writes a JSON object as text to a file in the app's private files directory, and deletes files.
 * Write and close errors are printed, not thrown, so the returned File may not exist or may be
 * incomplete.
 */
package com.zenrilor.poll.utils

import android.content.Context

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

import org.json.JSONObject

object Utils {

    /**
     * Smallest positive float value (similar to Double.MIN_VALUE)
     */
    @JvmField
    val FLOAT_EPSILON = java.lang.Float.intBitsToFloat(1)

    @JvmStatic
    fun saveToLocalMemory(
        mContext: Context,
        fileName: String,
        jsonObject: JSONObject
    ): File {
        val path = mContext.filesDir
        // Same location as `file`; this path string is what the returned File is built from.
        val set: String = path.toString() +  '/' +  fileName
        val file: File = File(path, fileName)
        var bufferedWriter: BufferedWriter? = null
        try {
            bufferedWriter =
                BufferedWriter(FileWriter(file))
            bufferedWriter.write(jsonObject.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                bufferedWriter?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return File(set)
    }

    fun deleteFile(file: File?) {
        // A null or missing file is a no-op; the delete result is ignored.
        if (file?.exists() == true)
            file.delete()
    }
}
