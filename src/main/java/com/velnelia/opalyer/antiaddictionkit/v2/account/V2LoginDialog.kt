/*
 * Shows the account login dialog: it fills in a cached or server-issued account, checks the input
 * and the privacy-consent checkbox, then posts the login and hands control to the next step of the
 * anti-addiction flow. onCreate wires every view listener and starts the random-account fetch when
 * no user is cached. Both network paths share one pattern: a progress dialog is scheduled 600 ms
 * ahead and skipped if the callback has already set the local progressTag. getRandomUser can also
 * be called from the login button, and then clicks login again once the new account arrives.
 * Theme, orientation, callbacks and login state all come from the CgAntiAddiction singleton.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.LandWebViewActivity
import com.velnelia.opalyer.antiaddictionkit.PortraitWebViewActivity
import com.velnelia.opalyer.antiaddictionkit.bean.LoginRandomUserData
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog
import com.velnelia.opalyer.antiaddictionkit.util.BaseCallback
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil
import com.velnelia.opalyer.antiaddictionkit.util.Func0
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.util.StringUtil
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager
import java.lang.ref.WeakReference

class V2LoginDialog(context: Context) : BaseActivityDialog(context, R.layout.v2_login_activity){
    /**
     * Time of the last back-key release, from SystemClock.elapsedRealtime(), used to detect a
     * second press within 2000 ms.
     */
    private var lastBack: Long = 0
    /**
     * Time of the last accepted login click, used to drop clicks that come within 3000 ms;
     * getRandomUser resets it to 0 so its own performClick is not dropped.
     */
    private var lastLoginBtnClick: Long = 0
    /**
     * Appended to every password shown in the password field and stripped again before login, so
     * the shown text never reaches the server with this tail.
     */
    private val suffix = "(默认密码之后可改)"
    /**
     * Created on first use, and shared by the login request and the random-account request.
     */
    private val progressBarDialog: ProgressBarDialog by lazy { ProgressBarDialog(context) }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DateUtil.getServiceDate()
        // Back is handled only on ACTION_UP and returns true there; the matching ACTION_DOWN falls
        // through to false. Example: releases at 5000 ms and 6500 ms differ by 1500 < 2000, so the
        // second release calls exit(); a gap of 2500 ms only shows the toast again.
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (SystemClock.elapsedRealtime() - lastBack < 2000) {
                        CgAntiAddiction.getInstance().callback.exit()
                    } else {
                        ToastUtil.toast(context, "再按一次退出")
                    }
                    // Updated after both branches, so each release starts a new 2000 ms window.
                    lastBack = SystemClock.elapsedRealtime()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
        // The password row and the age-tip icon are shown only when isNeedAntiAddiction is true.
        view.findViewById<LinearLayout>(R.id.ll_pwd).visibility = if (CgAntiAddiction.getInstance().isNeedAntiAddiction) View.VISIBLE else View.GONE
        val tvNameId = view.findViewById<TextView>(R.id.tv_name_id)
        val imvTips = view.findViewById<ImageView>(R.id.img_tips)
        imvTips.visibility = if (CgAntiAddiction.getInstance().isNeedAntiAddiction) View.VISIBLE else View.GONE
        val tvNamePwd = view.findViewById<TextView>(R.id.tv_name_pwd)
        val etId = view.findViewById<TextView>(R.id.edit_id)
        val etPwd = view.findViewById<TextView>(R.id.edit_password)
        val tvSecret = view.findViewById<TextView>(R.id.tv_secret)
        val tvBottomTip = view.findViewById<TextView>(R.id.tv_bottom_tip)
        val ckSelect = view.findViewById<CheckBox>(R.id.checkbox)
        val tvLogin = view.findViewById<ImageView>(R.id.tv_login)
        val llContent = view.findViewById<LinearLayout>(R.id.ll_account)
        // Goes through ThreadSwitchHelper's background call and then back to the UI thread with no
        // delay before enabling the login button. The view is changed only inside the UI-thread
        // call.
        ThreadSwitchHelper.getInstance().doInBackGround(object : Func0 {
            override fun call() {
                ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0 {
                    override fun call() {
                        tvLogin.isEnabled = true
                    }
                }, 0)
            }
        })
        // Reads isNeedAntiAddiction again after the same thread hop, so the tip icon follows the
        // flag's value at that later point.
        ThreadSwitchHelper.getInstance().doInBackGround(object : Func0 {
            override fun call() {
                ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0 {
                    override fun call() {
                        imvTips.visibility = if (CgAntiAddiction.getInstance().isNeedAntiAddiction) View.VISIBLE else View.GONE
                    }
                }, 0)
            }
        })
        // viewStyle 1 gives black text on the white panel with the black checkbox; any other value
        // gives white text on the black panel with the white checkbox.
        val textColor = context.resources.getColor(if (CgAntiAddiction.getInstance().viewStyle == 1) R.color.black else R.color.white)
        tvNameId.setTextColor(textColor)
        tvNamePwd.setTextColor(textColor)
        tvBottomTip.setTextColor(Color.parseColor("#cccccc"))
        etId.setTextColor(textColor)
        etPwd.setTextColor(textColor)
        llContent.setBackgroundResource(if (CgAntiAddiction.getInstance().viewStyle == 1) R.drawable.bg_main_view_white else R.drawable.bg_main_view_black)
        ckSelect.setButtonDrawable(if (CgAntiAddiction.getInstance().viewStyle == 1) R.drawable.bg_checkbox_black else R.drawable.bg_checkbox_white)
        ckSelect.setOnCheckedChangeListener { _, _ -> }
        /**---------------适龄提示--------------------------------*/
        imvTips.setOnClickListener {
            AgeLimitTipDialog(context).build().show()
        }
        /**---------------服务协议--------------------------------*/
        val stringBuilder = SpannableStringBuilder("我已阅读并同意《隐私政策》《用户协议》")
        // Opens the privacy page in the portrait or landscape web activity to match the SDK's
        // screen orientation. The channel name is added as the platform query parameter.
        val cliSpan1 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (CgAntiAddiction.getInstance().screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    val intent = Intent(context, PortraitWebViewActivity::class.java)
                    intent.putExtra("title", "隐私政策")
                    intent.putExtra("url", "https://policy.example/#/Privacy?source=dlb&platform=${CgAntiAddiction.getInstance().channelName}")
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, LandWebViewActivity::class.java)
                    intent.putExtra("title", "隐私政策")
                    intent.putExtra("url", "https://policy.example/#/Privacy?source=dlb&platform=${CgAntiAddiction.getInstance().channelName}")
                    context.startActivity(intent)
                }
            }
            // Draws the link in blue without an underline, in place of the default link style.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = context.resources.getColor(R.color.blue)
                ds.isUnderlineText = false
            }
        }
        val cliSpan2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (CgAntiAddiction.getInstance().screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    val intent = Intent(context, PortraitWebViewActivity::class.java)
                    intent.putExtra("title", "用户协议")
                    intent.putExtra("url", "https://policy.example/#/Service")
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, LandWebViewActivity::class.java)
                    intent.putExtra("title", "用户协议")
                    intent.putExtra("url", "https://policy.example/#/Service")
                    context.startActivity(intent)
                }
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = context.resources.getColor(R.color.blue)
                ds.isUnderlineText = false
            }
        }
        // Span ranges are character indices into the consent string: 0–7 is the leading phrase (7
        // characters), 7–13 is the six-character privacy-policy title with its brackets, and 13–19
        // is the six-character user-agreement title.
        stringBuilder.setSpan(cliSpan1, 7, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        stringBuilder.setSpan(cliSpan2, 13, 19, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        stringBuilder.setSpan(ForegroundColorSpan(textColor), 0, 7, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        // LinkMovementMethod is what lets the ClickableSpans receive taps. The transparent
        // highlight hides the selection colour shown on tap.
        tvSecret.movementMethod = LinkMovementMethod.getInstance()
        tvSecret.text = stringBuilder
        tvSecret.highlightColor = Color.TRANSPARENT
        // A cached user fills the account field, and fills the password only when the name is
        // present. With no cached user a new account is fetched from the server, with no
        // auto-login.
        val user = SharePreferenceUtil.getUserInfo(context)
        if (user != null) {
            if (!user.loginName.isNullOrEmpty()) {
                etId.text = user.loginName
                if (!user.loginPassword.isNullOrBlank()) {
                    etPwd.text = user.loginPassword?.plus(suffix)
                }
            }
        } else {
            getRandomUser(WeakReference(etId),WeakReference(etPwd))
        }
        // The focus checks only show toasts. They never block input or the login button.
        etId.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (etId.text.toString().isEmpty()) {
                    ToastUtil.toast(context, "账号不能为空")
                }
            }
        }
        etPwd.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val pwd = etPwd.text.toString()
                if (pwd.isEmpty()){
                    ToastUtil.toast( context,"密码不能为空")
                    return@setOnFocusChangeListener
                }
                // Password rules live in StringUtil.checkPassword. The toast says 4–16 characters,
                // starting with a letter or digit.
                if (!StringUtil.checkPassword(pwd)) {
                    ToastUtil.toast( context,"请输入4-16位密码，首位必须为字母或数字")
                }
            }
        }
        // When an entry callback is set, it takes over the button completely and the throttle,
        // consent and login below are skipped.
        tvLogin.setOnClickListener {
            if (CgAntiAddiction.getInstance().entryCallback!=null){
                CgAntiAddiction.getInstance().entryCallback?.clickEntry()
                return@setOnClickListener
            }
            // The timestamp is taken before the consent check, so a click refused for consent
            // still starts the 3000 ms window.
            if (SystemClock.elapsedRealtime() - lastLoginBtnClick < 3000) {
                return@setOnClickListener
            }
            lastLoginBtnClick = SystemClock.elapsedRealtime()
            if (!ckSelect.isChecked) {
                ToastUtil.toast(context, "请阅读并同意隐私政策")
                return@setOnClickListener
            }
            val id = etId.text.toString()
            // Removes the display suffix. For example, "abc123" + suffix becomes "abc123" again.
            val pwd = etPwd.text.toString().replace(suffix,"")
            val permissionInternet = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.INTERNET
            )
            // Id and password are checked only when the network check passes and INTERNET is
            // granted. Otherwise the request below is still sent with the current id and pwd.
            if (HttpUtil.checkNetStatus() && permissionInternet) {
                // An empty id is refilled from the cache, or a new account is fetched. Either way
                // this click ends here. Only the fetch path passes tvLogin, which clicks login
                // again when the account arrives.
                if (id.isEmpty()) {
                    Log.d("MxA", "id为空")
                    val user = SharePreferenceUtil.getUserInfo(context)
                    if (user != null) {
                        Log.d("MxA", "缓存不为空")
                        if (!user.loginName.isNullOrEmpty()) {
                            etId.text = user.loginName
                            if (!user.loginPassword.isNullOrBlank()) {
                                etPwd.text = user.loginPassword?.plus(suffix)
                            }
                        }
                    } else {
                        Log.d("MxA", "缓存为空")
                        getRandomUser(WeakReference(etId),WeakReference(etPwd),tvLogin)
                    }
                    return@setOnClickListener
                } else {
                    Log.d("MxA", "id不为空")
                    if (!StringUtil.checkPassword(pwd)) {
                        ToastUtil.toast(context, "请输入4-16位密码，首位必须为字母或数字")
                        return@setOnClickListener
                    }
                }
            }
            // The local flag lets the delayed call skip the spinner once either callback has run.
            // A reply within 600 ms never shows it.
            var progressTag = false
            ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0{
                override fun call() {
                    if (!progressTag) {
                        progressBarDialog.showProgress()
                    }
                }
            },600)
            // The body is a JSON object with only loginName and loginPassword, where the password
            // has the suffix already stripped.
            val mapObj = JsonObject()
            mapObj.addProperty("loginName", id)
            mapObj.addProperty("loginPassword", pwd)
            val jsonData = mapObj.toString()
            HttpUtil.post(NetPathManager.PATH_LOGIN, jsonData, object : TypeToken<LoginResult>() {}.type, object :
                BaseCallback<LoginResult> {
                // On failure the server's message is shown as a toast. The dialog stays open so
                // the user can retry after the 3000 ms window.
                override fun onFail(errorCode: String?, errorMessage: String?) {
                    progressTag = true
                    progressBarDialog.dismiss()
                    ToastUtil.toast(context, errorMessage)
                    Log.d("MxA", "Login fail: $errorCode | $errorMessage")
                }
                override fun onSuccess(data: LoginResult) {
                    progressTag = true
                    progressBarDialog.dismiss()
                    Log.d("MxA", "Login success")
                    // The token is kept in memory on the singleton and also persisted. The stored
                    // user record gets the plain password, so the next open can prefill it with
                    // the suffix.
                    CgAntiAddiction.getInstance().authToken = data.authToken
                    SharePreferenceUtil.setAuthToken(context,data.authToken)
                    data.loginPassword = pwd
                    SharePreferenceUtil.updateUserInfo(context, CgGsonUtil.toJson(data))
                    // After 500 ms on the UI thread this dialog is hidden and the real-name state
                    // is stored. With anti-addiction on, V2UpgradePasswordDialog is shown only for
                    // status 1 with hasReportRole 0, and V2PasswordDialog is shown in every case.
                    // With it off, the game continues.
                    ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0{
                        override fun call() {
                            CgAntiAddiction.getInstance().hideAccountDialog()
                            CgAntiAddiction.getInstance().realNameStatus = data.status
                            CgAntiAddiction.getInstance().hasReportRole = data.hasReportRole
                            if (CgAntiAddiction.getInstance().isNeedAntiAddiction){
                                if (data.status == 1&&data.hasReportRole == 0){
                                    V2UpgradePasswordDialog(context).build().show()
                                }
                                V2PasswordDialog(context).build().show()
                            } else {
                                CgAntiAddiction.getInstance().callback.continuePlay()
                            }
                        }
                    },500)
                }
            })
        }
        // Reports the page view once per onCreate, after all listeners are set.
        DataReportManager.reportData(context, "login_page")
    }

    /**
     * Showing is skipped while AgeLimitTipDialog's shared flag is set, so this dialog does not
     * open over the age-tip dialog.
     */
    override fun show() {
        if (!AgeLimitTipDialog.dialogShowFlag.get()) {
            super.show()
        }
    }
    /**
     * The views are held through weak references, so a late reply does not keep them from being
     * collected, and a cleared reference just skips that update. Device id, source platform and
     * game index are sent as query parameters.
     */
    private fun getRandomUser(wrId: WeakReference<TextView>, wrPwd: WeakReference<TextView>, tvLogin: ImageView? = null){
        val params = HashMap<String, String>()
        params["deviceId"] = HttpUtil.generatePhoneId(context)
        params["sourcePlatFrom"] = "${CgAntiAddiction.getInstance().sourcePlatFrom}"
        params["sourceGindex"] = "${CgAntiAddiction.getInstance().sourceGindex}"
        val urlParams = HttpUtil.formatQueryData(params)
        Log.d("MxA", "开始获取新账号: $urlParams")
        var progressTag = false
        ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0{
            override fun call() {
                if (!progressTag) {
                    progressBarDialog.showProgress()
                }
            }
        },600)
        HttpUtil.get(NetPathManager.PATH_GET_RANDOM_USER, urlParams, object : TypeToken<LoginRandomUserData>() {}.type, object : BaseCallback<LoginRandomUserData> {
            // Failure only closes the progress dialog and logs. The fields stay as they were, and
            // an auto-login is not retried.
            override fun onFail(errorCode: String?, errorMessage: String?) {
                progressTag = true
                progressBarDialog.dismiss()
                Log.d("MxA", "获取新账号失败 Username fail: $errorCode | $errorMessage")
            }
            override fun onSuccess(data: LoginRandomUserData) {
                progressTag = true
                progressBarDialog.dismiss()
                // A reply without loginName changes nothing and does not trigger login.
                if (data.loginName!=null){
                    Log.d("MxA", "获取新账号成功 Username success: ${data.loginName}")
                    wrId.get()?.text = data.loginName
                    wrPwd.get()?.text = data.loginPassword + suffix
                    // Set only when called from the login button. The throttle is cleared first so
                    // performClick passes the 3000 ms check, but it still needs the consent
                    // checkbox.
                    if (tvLogin!=null){
                        ThreadSwitchHelper.getInstance().doOnUiThread(object : Func0{
                            override fun call() {
                                lastLoginBtnClick = 0
                                tvLogin.performClick()
                            }

                        },0)
                    }
                }

            }
        })
    }
}
