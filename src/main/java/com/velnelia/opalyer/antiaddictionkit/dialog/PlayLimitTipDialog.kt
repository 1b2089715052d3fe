/*
 * Builds the anti-addiction notice for minor accounts, choosing its text and its single button
 * from DateUtil.canPlay at build time. The button dismisses the dialog, then either continues play
 * or exits through the kit's callback. A flag in the companion object, shared by all instances,
 * keeps show from opening a second one while one is up, and the dismiss listener clears it.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.content.Context
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 防沉迷弹框
 */
class PlayLimitTipDialog(context: Context) : BaseDialog(context) {

    companion object {
        /**
         * Set by show and cleared on dismiss; internal visibility lets other code in the module
         * read it.
         */
        internal val dialogShowFlag = AtomicBoolean(false)
    }

    fun build():PlayLimitTipDialog{
        // Evaluated once, and the captured value fixes the button's action even if the time
        // changes while the dialog is open.
        val canPlay = DateUtil.canPlay()
        setTitle("提示")

        val message = if (canPlay) "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署发布《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，每周五、周六、周日和法定节假日每日20时至21时向未成年人提供1小时网络游戏服务。" +
                "" else
            "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署发布《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，" +
                    "每周五、周六、周日和法定节假日每日20时至21时向未成年人提供1小时网络游戏服务，其他时间段本游戏将无法为未成年人用户提供游戏服务。"
        setMessage(message)

        setSingle(true)
        setPositive(if(canPlay)"确定" else "退出游戏")

        // Neither the back key nor an outside tap can close it, so the button is the only way out.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setOnClickBottomListener_2(object : OnClickBottomListener {
            override fun onPositiveClick() {
                dismiss()
                if (canPlay) {
                    //1.可以继续体验
                    CgAntiAddiction.getInstance().callback.continuePlay()
                }else{
                    //2.退出游戏
                    CgAntiAddiction.getInstance().callback.exit()
                }
            }

            // The negative button is hidden in single mode, so this has no tap to handle.
            override fun onNegtiveClick() {

            }
        })
        setDismissListener {
            dialogShowFlag.set(false)
        }
        return this
    }

    override fun show() {
        // Skips showing while any instance is flagged as shown.
        if (!dialogShowFlag.get()){
            super.show()
            dialogShowFlag.set(true)
        }
    }
}
