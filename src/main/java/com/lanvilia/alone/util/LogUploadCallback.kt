/*
 * Ends a log upload. On a result it deletes the uploaded file, closes the progress dialog
 * LogUploadUtil opened, and shows a confirmation that includes the user id. On error it only
 * closes the progress dialog.
 */
package com.lanvilia.alone.util

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import com.lanvilia.alone.AntiAddictionManager
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import java.io.File

class LogUploadCallback(private val file: File, private val activity: Activity) :
    NetCallback<BaseResult<Any>> {
    override fun onNext(t: BaseResult<Any>?) {
        // The file is deleted whatever code the result carries, so later appendLog calls start a
        // new file.
        val deleteResult = file.delete()
        LogUploadUtil.progressDialog?.dismissProgress()
        Log.d(LogUploadUtil.TAG, "删除结果: $deleteResult  上报完成 ${t?.code}")
        // Posted through ThreadSwitchHelper so the dialog is built on the UI thread.
        ThreadSwitchHelper.getInstance().doOnUiThread(Runnable {
            showFeedbackDialog(activity)
        })
    }

    private fun showFeedbackDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            Localizer.getString("KEY_OF_CLICK_FEEDBACK")
                    + " \n uid: ${AntiAddictionManager.getUserId(activity)}"
        )
            .setPositiveButton(Localizer.getString("KEY_OF_CLICK_SURE")) { dialog, which -> dismissDialog(dialog, which) }
        builder.show()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * The file is kept, so its lines go out again, together with anything appended meanwhile, on
     * the next upload.
     */
    override fun onError(e: Exception?) {
        Log.d(LogUploadUtil.TAG, "上报失败 " + e?.toString())
        LogUploadUtil.progressDialog?.dismissProgress()
    }

    override fun onStart() {

    }
}
