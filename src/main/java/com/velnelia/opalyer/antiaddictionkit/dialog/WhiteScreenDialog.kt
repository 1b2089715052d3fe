/*
 * Shows a full-window overlay with a fixed layout that the user cannot cancel while work runs. It
 * counts nested requests so the overlay closes only after the last one ends. showProgress raises
 * the count, shows the window and can switch it to immersive full screen. dismissProgress lowers
 * the count and dismisses at zero. onCreate runs on the first show and sizes the window to its
 * parent.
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
import java.util.concurrent.atomic.AtomicInteger

class WhiteScreenDialog(context: Context) : Dialog(context,R.style.CustomProgressDialog) {
    /**
     * Open requests: two showProgress calls followed by one dismissProgress leave 1, so the dialog
     * stays visible.
     */
    private val loadingCount = AtomicInteger(0)
    private val loadView: View by lazy {
        LayoutInflater.from(context).inflate(
            R.layout.view_white_screen_dialog,
            null
        )
    }

    fun dismissProgress() {
        if (loadingCount.decrementAndGet() <= 0) {
            // Extra dismiss calls can push the count below zero, so it is reset here and a later
            // showProgress starts from 1 again.
            if (loadingCount.get() < 0) {
                loadingCount.set(0)
            }
            this.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(loadView)
        this.window?.apply {
            val windowAttrs: WindowManager.LayoutParams? = attributes
            windowAttrs?.width = WindowManager.LayoutParams.MATCH_PARENT
            windowAttrs?.height = WindowManager.LayoutParams.MATCH_PARENT
            // Plain assignment replaces every existing window flag with this one, so touches
            // outside the window go to windows behind it.
            windowAttrs?.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            attributes = windowAttrs
        }
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun showProgress() {
        loadingCount.incrementAndGet()
        this.show()
        if (CgAntiAddiction.getInstance().isNeedFullScreen) {
            window!!.apply {
                setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }

    }
}
