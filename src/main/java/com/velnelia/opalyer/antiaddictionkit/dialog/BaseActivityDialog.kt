/*
 * Base dialog that inflates a given layout and sizes its window when created. It uses the game
 * dimensions from CgAntiAddiction when they are usable and otherwise fills the screen, hiding the
 * system bars in landscape. Each created dialog adds itself to a shared companion list and removes
 * itself on dismiss, so clear() can dismiss all open dialogs. show() can reapply fullscreen flags.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils

open class BaseActivityDialog(context: Context, private val layoutId: Int) : Dialog(context, R.style.CustomDialog) {
    /**
     * Inflated on first access with no parent, at the latest when onCreate passes it to
     * setContentView.
     */
    val view: View by lazy {
        LayoutInflater.from(context).inflate(layoutId, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(view)
        val height = ScreenUtils.getScreenHeight(context)
        val width = ScreenUtils.getScreenWidth(context)
        // Landscape when width exceeds height, e.g. 1920x1080 gives true; only then are bars
        // hidden here.
        val isHorizontal = width > height
        val decorView = window?.decorView
        val attrs = window?.attributes
        if (isHorizontal && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && decorView != null) {
            val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.systemUiVisibility = uiOptions
        }
        val gameWidth = CgAntiAddiction.getInstance().gameWidth
        val gameHeight = CgAntiAddiction.getInstance().gameHeight
        // 设置了游戏宽高且不过小时，按游戏宽高设置对话框大小，否则铺满
        if (gameWidth != 0 && gameHeight != 0 && gameWidth > width / 5 && gameHeight > height / 5) {
            // On a 1920x1080 screen, a 1280x720 game size passes because 1280 > 384 and 720 > 216.
            // A 300x200 size fails (200 ≤ 216) and falls back to MATCH_PARENT.
            attrs?.width = gameWidth
            attrs?.height = gameHeight
        } else {
            attrs?.width = WindowManager.LayoutParams.MATCH_PARENT
            attrs?.height = WindowManager.LayoutParams.MATCH_PARENT
        }
        // Assignment replaces any flags set before; FLAG_NOT_TOUCH_MODAL lets touches outside the
        // dialog reach windows behind it.
        attrs?.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        window?.attributes = attrs
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // Registration happens in onCreate, so a dialog enters the list only once it has been
        // shown.
        dialogManager.add(this)
        setOnDismissListener {
            // Any exception from removal is swallowed, so the dismiss completes regardless.
            kotlin.runCatching {
                dialogManager.remove(this)
            }
        }
    }

    override fun show() {
        super.show()
        // Applied after super.show(), once the window has been created and displayed.
        if (CgAntiAddiction.getInstance().isNeedFullScreen) {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)

        }
    }

    companion object {
        /**
         * Dialogs that have run onCreate and have not yet been dismissed.
         */
        private val dialogManager = arrayListOf<BaseActivityDialog>()
        /**
         * Dismisses every registered dialog, then empties the list.
         */
        fun clear() {
            dialogManager.forEach {
                it.dismiss()
            }
            dialogManager.clear()
        }
    }

}
