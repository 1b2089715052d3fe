/*
 * A function object that writes its string to muxi_log.txt in a directory named 1 on external
 * storage, creating the directory and file when they are missing.
 */
package com.lanvilia.alone.util

import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream

internal class WriteLogFileAction(private val value: String) : () -> Unit {
    override fun invoke() {
        // Any Throwable is only logged, so callers never see a failure.
        try {
            val filePath = Environment.getExternalStorageDirectory()
                .absolutePath + File.separator + "1" + File.separator + "/muxi_log.txt"
            val file = File(filePath)
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
            Log.d("WriteLogFileAction", "file" + filePath)
            val bytes = value.toByteArray()
            // FileOutputStream opens without append, so each invoke replaces the file's content;
            // use closes the stream even if write throws.
            val outputStream = FileOutputStream(file)
            outputStream.use { it.write(bytes) }

        } catch (e: Throwable) {
            e.printStackTrace()
            Log.d("WriteLogFileAction", "file" + e)
        }
    }
}
