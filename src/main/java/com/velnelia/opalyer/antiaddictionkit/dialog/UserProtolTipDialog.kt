/*
 * Builds a user-agreement notice in which the 《用户协议》 text is a link that opens the fixed
 * service-terms page. build() sets the text, button and listeners, so call it before show(). A
 * static flag keeps a second copy from showing while one is open, and dismissing the dialog clears
 * it.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.hhcoco.wangliang.mylibrary.R
import java.util.concurrent.atomic.AtomicBoolean

class UserProtolTipDialog(context: Context) : BaseDialog(context) {
    companion object {
        /**
         * Shared by all UserProtolTipDialog instances only. It is separate from SecretTipDialog's
         * flag.
         */
        private val dialogShowFlag = AtomicBoolean(false)
    }

    fun build(): UserProtolTipDialog {
        val spannableString = SpannableString("为了更好的保障您的权益，请您务必仔细阅读、充分理解《用户协议》条款，包括但不限于：\n1.我们申请的设备信息(电话)权限用于读取用户唯一标识符，保障账号使用安全，此权限您也可以拒绝，不影响正常功能的使用\n2.我们会努力采取各种安全技术保护您的个人信息，未经您的同意，我们不会从第三方获取、共享或对外提供您的信息。")
        // 25..31 covers 《用户协议》
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/#/Service"))
                ContextCompat.startActivity(context, intent, null)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Link text takes the blue resource color and loses the default underline.
                ds.color = context.resources.getColor(R.color.blue)
                ds.isUnderlineText = false
            }
        }, 25, 31, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        setTitle("用户协议")
        setMessage(spannableString)
        setSingle(true)
        setPositive("确定")
        setCancelable(false)
        setCanceledOnTouchOutside(true)
        setOnClickBottomListener(object : OnClickBottomListener {
            override fun onNegtiveClick() {

            }

            override fun onPositiveClick() {
                this@UserProtolTipDialog.dismiss()
            }
        })
        // Resetting the flag on dismiss lets another instance show later.
        setDismissListener { dialogShowFlag.set(false) }
        return this
    }

    override fun show() {
        // If a dialog of this class is already open, the call does nothing.
        if (!dialogShowFlag.get()) {
            super.show()
            dialogShowFlag.set(true)
        }
    }
}
