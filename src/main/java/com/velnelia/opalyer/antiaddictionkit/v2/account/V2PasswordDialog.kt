/*
 * Builds a non-cancelable single-button dialog whose message shows the stored login name and
 * password, with empty text in place of any missing value. The confirm button dismisses the dialog
 * and then calls the host's continuePlay.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account

import android.content.Context
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil

/**
 * Shown after the V2 login: the account and password just used. Confirming continues the game.
 */
class V2PasswordDialog(context: Context) : BaseDialog(context) {

    fun build(): V2PasswordDialog {
        // Read once when the dialog is built, so a later change to the stored user does not appear
        // in the message.
        val user = SharePreferenceUtil.getUserInfo(context)
        setTitle("账号信息")
        setMessage("账号: ${user?.loginName ?: ""}\n密码: ${user?.loginPassword ?: ""}\n请牢记您的账号和密码")
        setSingle(true)
        setPositive("进入游戏")
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setOnClickBottomListener(object : OnClickBottomListener {
            override fun onPositiveClick() {
                dismiss()
                CgAntiAddiction.getInstance().callback.continuePlay()
            }

            override fun onNegtiveClick() {
            }
        })
        return this
    }
}
