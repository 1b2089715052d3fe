/*
 * Shows a one-button, non-cancelable age-suitability notice. Its text is CgAntiAddiction's
 * ageLimitTxt, or a built-in message when that is null. A shared AtomicBoolean in the companion
 * allows only one notice on screen at a time: show() sets it after displaying, and the dismiss
 * listener set in build() clears it, so build() should run before show().
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.content.Context
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import java.util.concurrent.atomic.AtomicBoolean

class AgeLimitTipDialog(context: Context) : BaseDialog(context) {
    fun build(): AgeLimitTipDialog {
        setTitle("适龄提示")
        // The fallback text is used only when the singleton's ageLimitTxt is null.
        setMessage(CgAntiAddiction.getInstance().ageLimitTxt ?: "1.本游戏是一款推理类游戏，适用于年满16周岁及以上的用户，建议未成年人在家长的监护下使用游戏产品。\n" +
                "2.本游戏基于架空的世界观，不涉及真实历史和现实事件。\n" +
                "3.未成年用户可在每周五、周六、周日和法定节假日每日20时至21时进入游戏，其他时间无法登录。未满8周岁的用户不能充值。8周岁以上未满16周岁的用户，单次充值金额不得超过50元人民币，每月充值金额累计不得超过200元人民币。16周岁以上未满18周岁的用户，单次充值金额不得超过100元人民币，每月充值金额累计不得超过400元人民币。\n" +
                "4.本游戏以推理推进剧情为主，玩家通过观察收集线索，组合线索进行推理找出真相。有助于提升玩家的观察和逻辑推理能力。")
        setSingle(true)
        setPositive("确定")
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setOnClickBottomListener(object : OnClickBottomListener {
            override fun onPositiveClick() {
                dismiss()
            }

            override fun onNegtiveClick() {

            }
        })
        setDismissListener {
            dialogShowFlag.set(false)
        }
        return this
    }

    override fun show() {
        // If another instance is already showing, this call does nothing.
        if (!dialogShowFlag.get()) {
            super.show()
            dialogShowFlag.set(true)
        }
    }

    companion object {
        /**
         * 为true时表示弹窗已显示，避免重复弹出
         */
        val dialogShowFlag = AtomicBoolean(false)
    }
}
