/*
 * Writes a log string to a fixed file under the external storage root on a new background thread,
 * so the caller never waits on disk I/O; any failure is only printed and logged.
 */
package com.lanvilia.alone.util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

object FileLogUtil {
    private val TAG = "TestEnhanceUtil"

    fun writeTestLog(context: Context, log: String?) {

        if (log == null) {
            return
        }
        // Write on a background thread
        thread {
            try {
                val filePath =
                        Environment.getExternalStorageDirectory().absolutePath + File.separator + "1" + File.separator + "/demo_log.txt"
                val file = File(filePath)

                if (!file.exists()) {
                    file.parentFile?.mkdirs()
                    file.createNewFile()
                }

                Log.d(TAG, "file$filePath")
                val bytes = log.toByteArray()
                // This stream is opened without append mode, so each call replaces the file's
                // previous contents rather than adding to them.
                val fileOutputStream = FileOutputStream(file)
                fileOutputStream.use { it.write(bytes) }

            } catch (e: Throwable) {
                e.printStackTrace()
                Log.d(TAG, "file$e")
            }
        }
    }
}
