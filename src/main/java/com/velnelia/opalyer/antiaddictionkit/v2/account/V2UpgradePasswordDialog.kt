package com.velnelia.opalyer.antiaddictionkit.v2.account

import android.content.Context
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog

/**
 * Shown after the V2 login to a real-name account that still has its default password.
 */
class V2UpgradePasswordDialog(context: Context) : BaseDialog(context) {

    fun build(): V2UpgradePasswordDialog {
        setTitle("账号升级")
        setMessage("您的账号已完成实名认证，仍在使用默认密码，请尽快修改密码。")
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
        return this
    }
}
