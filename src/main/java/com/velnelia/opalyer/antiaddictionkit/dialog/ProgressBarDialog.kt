/*
 * Shows a full-window loading overlay and counts nested show requests, so it closes only once
 * every showProgress has been matched by a dismissProgress. Both the show and the dismiss are
 * wrapped in Func0 callbacks handed to ThreadSwitchHelper.doOnUiThread. The counter is atomic, so
 * increments and decrements from different threads are not lost.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.Func0
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import java.util.concurrent.atomic.AtomicInteger

/**
 * 加载块弹框
 */
class ProgressBarDialog(context: Context) : Dialog(context, R.style.CustomProgressDialog) {

    /**
     * Outstanding show requests: two showProgress calls make it 2, the first dismissProgress drops
     * it to 1 and keeps the dialog, and the second reaches 0 and dismisses.
     */
    private val loadingCount = AtomicInteger(0)
    /**
     * Inflated once, on first use in onCreate.
     */
    private val loadView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.view_progress_dialog, null)
    }

    fun dismissProgress() {
        if (loadingCount.decrementAndGet() <=0) {
            // An unmatched dismissProgress would leave -1; resetting to 0 makes the next
            // showProgress count from one.
            if (loadingCount.get() < 0) {
                loadingCount.set(0)
            }

            ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0 {
                override fun call() {
                    this@ProgressBarDialog.dismiss()
                }

            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(loadView)

        //设置窗口尺寸
        val window = window
        val windowAttrs = window?.attributes
        windowAttrs?.width = WindowManager.LayoutParams.MATCH_PARENT
        windowAttrs?.height = WindowManager.LayoutParams.MATCH_PARENT
        // Assignment replaces any other flags in the attributes; FLAG_NOT_TOUCH_MODAL lets touches
        // outside the window's bounds reach windows behind it.
        windowAttrs?.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        window?.attributes = windowAttrs

        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun showProgress() {
        // Counted before the show is posted, so a dismissProgress that arrives first still sees
        // this request.
        loadingCount.incrementAndGet()
        ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0 {
            override fun call() {
                val instance = CgAntiAddiction.getInstance()
                if (instance.isNeedFullScreen) {
                    //设置全屏
                    window?.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                    val decorView = window!!.decorView
                    val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    decorView.systemUiVisibility = uiOptions
                }

                // Showing a dialog that is already visible just keeps it up, so repeated requests
                // only raise the count.
                show()
            }

        })
    }
}
