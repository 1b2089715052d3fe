/*
 * Keeps a LoginResult as JSON text in a file named by configName in the shared Music folder. Every
 * read and write first asks the MediaStore audio table for a row with that display name and uses
 * its content URI; without one, they fall back to the direct file path under external storage.
 * updateOrInsert pads the text with spaces and readConfig trims them off again. updateLoginResult
 * only hands the work to a background task.
 */
package com.velnelia.opalyer.antiaddictionkit.data

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.StandardCharsets

object DataHelper {
    private const val configDir = "cg"
    private const val configName = "CgAccountConfig.mp3"

    // 在媒体库中查找配置文件，返回其Uri
    private fun findConfigUri(context: Context): Uri? {
        try {
            // The query matches on display name alone, so several rows can match; the first row
            // returned wins, and its id is appended to the audio content URI. use closes the
            // cursor on every exit, and any exception, such as missing storage permission, ends in
            // null.
            val projection = arrayOf(MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.DATE_ADDED)
            val cursor: Cursor? = context.contentResolver?.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "${MediaStore.Audio.Media.DISPLAY_NAME}=? ", arrayOf(configName), null)

            cursor?.run { use {
                val idx = getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                while (moveToNext()) {
                    val id = getLong(idx)
                    val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendPath(id.toString()).build()
                    if (null != uri) {
                        return uri;
                    }
                }
            } }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return null
    }


    /**
     * A null context gives null without touching storage.
     */
    fun getLoginResult(context: Context?): LoginResult? {
        if (context != null) {
            return readConfig(context)
        }
        return null
    }

    fun readConfig(context: Context): LoginResult? {
        try {
            var configUri = findConfigUri(context)
            if (null == configUri) {
                // Reached only when MediaStore has no row; if the file is also absent there is
                // nothing saved, and null is returned.
                val path = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Music" + File.separator + configName
                val file = File(path)
                if (!file.exists()) {
                    return null
                }
                val stringBuilder = StringBuilder()
                val fis = FileInputStream(file)
                val inputStreamReader = InputStreamReader(fis)
                val bufferedReader = BufferedReader(inputStreamReader)
                // readLine drops line breaks, so lines are joined with no separator; trim then
                // strips the trailing spaces added by updateOrInsert.
                while (true) {
                    val line = bufferedReader.readLine() ?: break
                    stringBuilder.append(line)
                }
                bufferedReader.close()
                Log.d(DataHelper::class.java.simpleName, " --读取的结果长度：" + stringBuilder.length)
                return CgGsonUtil.fromJson<LoginResult>(stringBuilder.toString().trim(), LoginResult::class.java)

            }
            if (null != configUri) {
                val stringBuilder = StringBuilder()
                val fis = context.contentResolver.openInputStream(configUri)
                val inputStreamReader = InputStreamReader(fis)
                val bufferedReader = BufferedReader(inputStreamReader)
                while (true) {
                    val line = bufferedReader.readLine() ?: break
                    stringBuilder.append(line)
                }
                bufferedReader.close()
                Log.d(DataHelper::class.java.simpleName, " --读取的结果长度：" + stringBuilder.length)
                return CgGsonUtil.fromJson<LoginResult>(stringBuilder.toString().trim(), LoginResult::class.java)
            }
        } catch (e: Throwable) {

        }
        return null
    }

    fun updateLoginResult(context: Context?, loginResult: LoginResult?) {
        // Both arguments must be non-null, otherwise the call is silently dropped.
        if (null == context || null == loginResult) {
            return
        }
        ThreadSwitchHelper.getInstance().doInBackGround(UpdateLoginResultTask(context, loginResult))
    }

    fun updateOrInsert(context: Context, contentP: String) {
        var stringBuilder = StringBuilder()
        stringBuilder.append(contentP)
        // Appends 200 spaces, so a 7-character payload becomes 207 characters before encoding.
        for (index in 0 until 200) {
            stringBuilder.append(" ")
        }
        var content=stringBuilder.toString()
        var configUri = findConfigUri(context)
        if (null == configUri) {
            var inputStream: InputStream? = null
            var quoteOutputStream: OutputStream? = null
            try {
                val path = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Music" + File.separator + configName
                val file = File(path)
                if (!file.exists()) {
                    file.createNewFile()
                }
                // FileOutputStream truncates an existing file, so on this path old content never
                // trails the new text.
                quoteOutputStream = FileOutputStream(file)
                val byteArray = content.toByteArray(StandardCharsets.UTF_8)
                val bufferSize = 1024
                // Larger arrays are copied in 1024-byte chunks; for 2500 bytes the loop writes
                // 1024, 1024 and 452. Smaller arrays are written at once, which gives the same
                // file content.
                if (byteArray.size > bufferSize) {
                    inputStream = ByteArrayInputStream(byteArray)
                    val data = ByteArray(bufferSize)
                    var length = 0
                    while (inputStream.read(data).also { length = it } != -1) {
                        quoteOutputStream.write(data, 0, length)
                    }
                } else {
                    quoteOutputStream.write(byteArray)
                }

            } catch (e: Exception) {
                // Write failures are only logged; the caller gets no signal.
                Log.d(DataHelper::class.java.simpleName, " --file写入的的结果：" + e)
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                try {
                    inputStream?.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
                try {
                    quoteOutputStream?.flush()
                    quoteOutputStream?.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }
        }
        if (null != configUri) {
            try {
                val stringBuilder = StringBuilder()
                // openOutputStream may return null, in which case use is skipped and nothing is
                // written; otherwise the stream is flushed and then closed.
                val quoteOutputStream = context.contentResolver.openOutputStream(configUri)
                val byteArray = content.toByteArray(StandardCharsets.UTF_8)
                quoteOutputStream?.use {
                    it.write(byteArray)
                    it.flush()
                }
                Log.d(DataHelper::class.java.simpleName, " --写入的结果：" + stringBuilder.toString())
            } catch (e: Throwable) {
                Log.d(DataHelper::class.java.simpleName, " --写入错误")
            }
        }
    }


}
