/*
 * Sends the locally collected log to the server. appendLog adds lines to salLogCache.txt in the
 * external cache directory. uploadLog shows a progress dialog, reads that file and posts it with
 * device and memory details. LogUploadCallback then closes the shared progressDialog and, on a
 * result, deletes the file.
 */
package com.lanvilia.alone.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.JsonObject
import com.lanvilia.alone.AntiAddictionManager
import com.google.gson.reflect.TypeToken
import com.lanvilia.alone.net.HttpUtil2
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog
import java.io.File
import java.io.IOException

internal object LogUploadUtil {

    const val TAG = "LogUploadUtil"

    /**
     * Shared with LogUploadCallback, which dismisses it when the request ends; each uploadLog
     * replaces it.
     */
    var progressDialog: ProgressBarDialog? = null

    fun uploadLog(activity: Activity) {

        progressDialog = ProgressBarDialog(activity)
        val file = File(activity.externalCacheDir, "salLogCache.txt")
        progressDialog?.show()
        val logs = FileHelper.readText(file.path)

        // No request and so no callback follows, so the dialog must be closed here.
        if (null == logs) {
            progressDialog?.dismissProgress()
            return
        }

        val platForm: String = "1"

        /**
         * 拼接 json
         */
        val json = JsonObject()
        json.addProperty("independentPlat", "android")
        json.addProperty("sourcePlatFrom", platForm)
        json.addProperty("logContent", logs)
        // Parsed to Int, so the value is sent as the number 0.
        json.addProperty("gindex", "000000".toInt())
        json.addProperty("uid", AntiAddictionManager.getUserId(activity))

        val availableMemory = MemoryUtil.getAvailableMemory(activity)
        val totalMemory = MemoryUtil.getTotalMemory(activity)

        val deviceInfo = "${Build.MANUFACTURER} ${Build.BRAND} ${Build.MODEL} ${Build.VERSION.RELEASE}" +
                "  可用内存: $availableMemory" + "  总内存: $totalMemory"
        json.addProperty("deviceInfo", deviceInfo)
        val jStr = json.toString()
        Log.d(TAG, "上报参数: $jStr")

        HttpUtil2.post(
            "apiuser/v1/independent/user/reportIndependentLog",
            jStr,
            object : TypeToken<BaseResult<Any>>() {}.type,
            LogUploadCallback(file, activity)
        )
    }

    @Throws(IOException::class)
    fun appendLog(context: Context, log: String) {
        val file = File(context.externalCacheDir, "salLogCache.txt")
        // createNewFile leaves an existing file untouched, so earlier lines are kept and appended
        // to.
        if (!file.exists()) {
            file.createNewFile()
        }
        FileHelper.appendText(file.path, "$log \n")
    }
}
