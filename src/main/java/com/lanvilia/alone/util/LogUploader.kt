/*
 * Collects log lines into a cache file and uploads that file's contents to a server. `writeLog`
 * adds text to the cache file. `uploadLog` reads it, wraps it in a JSON body with the uid and
 * device details, and posts it. A progress dialog is shown while the upload runs. `UploadCallback`
 * closes that dialog and, on success, deletes the cache file and shows a thank-you dialog on the
 * UI thread. On error the file is kept, so a later upload resends it.
 */
package com.lanvilia.alone.util

import android.app.AlertDialog
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lanvilia.alone.AppInfo
import com.lanvilia.alone.net.HttpUtil2
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import java.io.File
import java.io.IOException

object LogUploader {
    private val TAG = "LogUploadUtil"
    /**
     * Shared by `uploadLog` and `UploadCallback`; a new `uploadLog` call replaces the reference,
     * so callbacks from an earlier upload dismiss the newest dialog.
     */
    private var progressDialog: ProgressBarDialog? = null
    fun uploadLog(activity: Activity) {
        progressDialog = ProgressBarDialog(activity)
        // Same file name and directory as in `writeLog`; the two must stay in step or uploads will
        // find nothing.
        val file = File(activity.externalCacheDir, "salLogCache.txt")

        progressDialog?.show()

        val readContent = FileUtils.readFile(file.path)
        // With nothing to read, no request is made, so the dialog must be closed here.
        if (readContent == null) {
            progressDialog?.dismissProgress()
            return
        }
        val json = JsonObject().also {
            it.addProperty("independentPlat", "android")
            it.addProperty("sourcePlatFrom", "1")
            it.addProperty("logContent", readContent)
            // Parsing "000000" yields the integer 0, so `gindex` is always sent as 0.
            it.addProperty("gindex", Integer.parseInt("000000"))
            it.addProperty("uid", AppInfo.getUid(activity))
            val memoryAvailable = MemoryUtils.availableMemory(activity)
            val memoryTotal = MemoryUtils.totalMemory(activity)
            val phoneModel =
                "${Build.MANUFACTURER} ${Build.BRAND} ${Build.MODEL} ${Build.VERSION.RELEASE}"
            // Memory values are embedded as text inside a single `deviceInfo` string, not as
            // separate JSON fields.
            it.addProperty("deviceInfo", "$phoneModel  可用内存: $memoryAvailable  总内存: $memoryTotal")
        }
        val requestBody = json.toString()
        Log.d(TAG, "上报参数: $requestBody")
        HttpUtil2.post(
            "apiuser/v1/independent/user/reportIndependentLog",
            requestBody,
            UploadResultType().type,
            UploadCallback(file, activity)
        )
    }

    /**
     * Holds the file and activity of one upload, so success handling deletes the file that was
     * actually sent.
     */
    class UploadCallback(private val file: File, private val activity: Activity) :
        NetCallback<BaseResult<Any?>?> {
        /**
         * The file is deleted whenever this method runs, whatever `result.code` holds. The dialog
         * must be posted to the UI thread because this callback's thread is not guaranteed to be
         * it.
         */
        override fun onNext(result: BaseResult<Any?>?) {
            val deleteResult = file.delete()
            progressDialog?.dismissProgress()
            Log.d(TAG, "删除结果: $deleteResult  上报完成 ${result?.code}")
            ThreadSwitchHelper.getInstance().doOnUiThread {
                showFeedbackDialog(activity)
            }
        }

        override fun onStart() {}
        /**
         * The cache file is left in place here, so its contents stay available for a retry.
         */
        override fun onError(e: Exception?) {
            Log.d(TAG, "上报失败 ${e.toString()}")
            progressDialog?.dismissProgress()
        }

        private fun showFeedbackDialog(activity: Activity) {
            AlertDialog.Builder(activity)
                    .setMessage("${Localizer.getString("KEY_OF_CLICK_FEEDBACK")} \n uid: ${AppInfo.getUid(activity)}")
                    .setPositiveButton(Localizer.getString("KEY_OF_CLICK_SURE")) { dialog, which ->
                        dismissDialog(dialog, which)
                    }.show()
        }
        private fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * A `TypeToken` subclass carries the full generic type `BaseResult<Any?>?`, which a plain
     * class object loses to type erasure, for `HttpUtil2.post` to use.
     */
    class UploadResultType : TypeToken<BaseResult<Any?>?>()

    @Throws(IOException::class)
    fun writeLog(context: Context, log: String) {
        /**
         * Creates the file first if it is missing, so `FileUtils.writeFile` always gets an
         * existing path. Each entry is followed by a space and a newline.
         */
        val file = File(context.externalCacheDir, "salLogCache.txt")
        if (!file.exists()) {
            file.createNewFile()
        }

        FileUtils.writeFile(file.path, "$log \n")
    }
}
