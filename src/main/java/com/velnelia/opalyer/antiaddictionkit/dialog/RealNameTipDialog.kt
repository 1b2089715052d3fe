/*
 * Builds a non-cancelable certification dialog with two inputs. It posts the name, ID number and
 * stored uid to the certification endpoint, and on success merges the returned age and birthday
 * into the stored user info. A companion flag keeps a second instance from showing while one is
 * open: show sets it and the dismiss listener clears it. When the dialog follows a login, success
 * then opens the play-limit dialog for ages 1 to 17, or tells the host callback to continue.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import com.velnelia.opalyer.antiaddictionkit.util.BaseCallback
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Real-name certification: name and ID number go to the server, which answers the age. The age is
 * stored; after a login (fromLogin) the game then goes on as the login does for that age.
 */
class RealNameTipDialog(context: Context, private val fromLogin: Boolean) : BaseDialog(context) {
    companion object {
        /**
         * Lives in the companion, so the one-at-a-time rule holds across all instances in the
         * process, not per dialog.
         */
        private val dialogShowFlag = AtomicBoolean(false)
    }

    fun build(): RealNameTipDialog {
        setTitle("实名认证")
        setMessage("根据国家相关规定，游戏用户需进行实名认证。")
        setInputName1("姓名")
        setInputHint1("请输入真实姓名")
        setInputName2("身份证号")
        setInputHint2("请输入身份证号")
        setSingle(true)
        setPositive("提交")
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setOnClickBottomListener(object : OnClickBottomListener {
            override fun onPositiveClick() {
                certify()
            }

            override fun onNegtiveClick() {
            }
        })
        // Without this reset, no RealNameTipDialog could be shown again after the first one was
        // dismissed.
        setDismissListener { dialogShowFlag.set(false) }
        return this
    }

    private fun certify() {
        val name = getEditText1()?.text?.toString()?.trim() ?: ""
        val idCard = getEditText2()?.text?.toString()?.trim() ?: ""
        // Both inputs are trimmed first, so input made only of spaces counts as empty and nothing
        // is sent.
        if (name.isEmpty() || idCard.isEmpty()) {
            ToastUtil.toast(context, "请填写姓名和身份证号")
            return
        }
        val obj = JsonObject()
        // Falls back to uid 0 when no user info is stored.
        obj.addProperty("uid", SharePreferenceUtil.getUserInfo(context)?.uid ?: 0)
        obj.addProperty("realName", name)
        obj.addProperty("idCard", idCard)
        HttpUtil.post(NetPathManager.PATH_USER_CERTIFICATION, obj.toString(), object : TypeToken<LoginResult>() {}.type, object : BaseCallback<LoginResult> {
            override fun onFail(errorCode: String?, errorMessage: String?) {
                ToastUtil.toast(context, errorMessage)
            }

            override fun onSuccess(data: LoginResult) {
                val user = SharePreferenceUtil.getUserInfo(context)
                if (user != null) {
                    user.age = data.age
                    user.birthday = data.birthday
                    SharePreferenceUtil.updateUserInfo(context, CgGsonUtil.toJson(user))
                }
                dismiss()
                if (fromLogin) {
                    // Age 0, or 18 and above, goes straight to continuePlay; age 16, for example,
                    // opens PlayLimitTipDialog instead.
                    if (data.age in 1..17) {
                        PlayLimitTipDialog(context).build().show()
                    } else {
                        CgAntiAddiction.getInstance().callback.continuePlay()
                    }
                }
            }
        })
    }

    override fun show() {
        if (!dialogShowFlag.get()) {
            super.show()
            dialogShowFlag.set(true)
        }
    }
}
