/*
 * Wraps the CgAntiAddiction singleton and NetRequestManager behind one object. loadConfig parses a
 * JSON config, caches its pictures off the caller's thread, then sets up and starts the kit view
 * on the UI thread. autoLogin and ensureUserId log in with the credentials the SDK holds; when
 * those are missing, they first fetch a random user for this device's id. The getters wrap SDK
 * reads in runCatching, returning 0 or an empty string on failure, and callers treat those values
 * as "absent".
 */
package com.lanvilia.alone

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.util.AppUtils
import com.lanvilia.alone.util.DeviceIdHolder
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.bean.AntiConfig
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener

object AntiAddictionManager {

    /**
     * Reached only through loadConfig's doInBackGround, so both cachePicture calls run off the UI
     * thread; only the setters and start are posted to the UI thread, and they receive the cached
     * results.
     */
    private fun prepareViewData(context: Context, data: AntiConfig, style: Int) {

        val loginImg = AppUtils.cachePicture(context, data.loginPicPath)
        val tipImg = AppUtils.cachePicture(context, data.ageTipPicPath)
        val index = data.getwIndex()

        ThreadSwitchHelper.getInstance().doOnUiThread {
            CgAntiAddiction.getInstance()
                .setViewStyle(style)
                .setLoginPicPath(loginImg)
                .setAgeLimitPicPath(tipImg)
                .setAgeLimitTxt(data.showText).run {
                    // The source index is set only when it is neither null nor empty.
                    if (!index.isNullOrEmpty())
                        CgAntiAddiction.getInstance()
                            .setSourceGindex(data.getwIndex())
                    // width and height act as margins on each side, and both must be non-zero or
                    // neither size is set; for example, a 1080 px wide screen with width 60 gives
                    // a game width of 1080 - 120 = 960.
                    if (data.width != 0 && data.height != 0)
                        CgAntiAddiction.getInstance()
                            .setGameWidth(ScreenUtils.getScreenWidth(context) - data.width * 2)
                            .setGameHeight(ScreenUtils.getScreenHeight(context) - data.height * 2)
                    // start comes after every setter in this block, so style, pictures, text,
                    // index and sizes are all applied when the kit starts.
                    CgAntiAddiction.getInstance().start()
                }
        }
    }

    /**
     * Called from autoLogin when getRandomUser answers; the name and password it gets are read
     * from the SDK at that moment, not before the fetch.
     */
    private fun loginAndReport(
        activity: Activity,
        cgName: String,
        pwd: String,
        callback: ((String) -> Unit)?,
        result: Boolean
    ) {
        // Success is reported as "1" and failure as "0". Without a fetched user no login is tried.
        if (!result) {
            callback?.invoke("0")
            return
        }
        NetRequestManager.login(activity, cgName, pwd) { success ->
            callback?.invoke(if (success) "1" else "0")
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun setDebugMode(debug: Boolean) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun onResume(activity: Activity) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun onPause(activity: Activity) {
    }

    fun checkAgeGate(activity: Activity) {
        val age = getAge(activity)
        // An age of 0 or below also covers a failed SDK read, since getAge returns 0 when it
        // throws. In that case nothing happens.
        if (age <= 0) {
            return
        }
        // Only a MainActivity starts the age gate; for any other activity the safe cast yields
        // null and nothing happens.
        val act = activity as? MainActivity
        act?.startAgeGate()
    }

    /**
     * The callback fires in both branches: after launchLogin answers on success, or at once on
     * failure. It never learns which branch ran.
     */
    private fun onLaunchRandomUser(
        activity: Activity,
        callback: (() -> Unit)?,
        ok: Boolean
    ) {
        if (ok) {
            val cgName = CgAntiAddiction.getInstance().getUserName(activity)
            val pwd = CgAntiAddiction.getInstance().getPwd(activity)
            NetRequestManager.launchLogin(activity, cgName, pwd) { cb ->
                invokeCallback(callback, cb)
            }
        } else {
            invokeCallback(callback, ok)
        }
    }

    /**
     * ok is ignored, so the callback takes no arguments and cannot tell success from failure.
     */
    private fun invokeCallback(callback: (() -> Unit)?, @Suppress("UNUSED_PARAMETER") ok: Boolean) {
        callback?.invoke()
    }

    /**
     * Uses the same "1"/"0" encoding as loginAndReport, so autoLogin's callback sees one format on
     * both paths.
     */
    private fun notifyLoginState(callback: ((String?) -> Unit)?, ok: Boolean) {
        callback?.invoke(if (ok) "1" else "0")
    }

    fun loadConfig(context: Context, data: String, callback: ((String) -> Unit)?) {

        val wrapper = CgGsonUtil.fromJson(data, AntiAddictionConfigWrapper::class.java)
        // If parsing yields null or the wrapper has no data, a default AntiConfig is used, so
        // setup still runs.
        val config = wrapper?.data ?: AntiConfig()

        // Any failure converting style falls back to 1; for example, "3" gives 3 and "abc" gives
        // 1.
        val style = runCatching { config.style.toInt() }.getOrNull() ?: 1

        ThreadSwitchHelper.getInstance().doInBackGround {
            prepareViewData(context, config, style)
        }
    }

    fun autoLogin(activity: Activity, name: String, callback: ((String?) -> Unit)?) {

        val cgName = getUserName(activity)
        val cgPwd = getPassword(activity)

        // Both stored values must be non-empty to log in directly; because the getters return ""
        // on SDK failure, a failed read also leads to the random-user path.
        if (!cgName.isNullOrEmpty() && !cgPwd.isNullOrEmpty()) {
            NetRequestManager.login(activity, cgName, cgPwd) { cb ->
                notifyLoginState(callback, cb)
            }
        } else {
            NetRequestManager.getRandomUser(
                activity, DeviceIdHolder.getOrCreateDeviceId(activity)
            ) { result ->
                loginAndReport(activity, getUserName(activity), getPassword(activity), callback, result)
            }
        }
    }

    fun ensureUserId(activity: Activity, callback: (() -> Unit)?) {

        // A failed read counts as an empty id, which triggers the random-user fetch below.
        val launchUserId = runCatching {
            CgAntiAddiction.getInstance().getUserId(activity)
        }.getOrElse { "" }

        Log.d("initMain 1", "uid: $launchUserId")

        // With an id already present, the callback runs at once and no network call is made.
        if (TextUtils.isEmpty(launchUserId)) {
            NetRequestManager.getLaunchRandomUser(
                activity,
                DeviceIdHolder.getOrCreateDeviceId(activity)
            ) { ok ->
                onLaunchRandomUser(activity, callback, ok)
            }
        } else {
            callback?.invoke()
        }
    }

    /**
     * A failure returns 0, which checkAgeGate treats the same as no age.
     */
    fun getAge(context: Context): Int {
        return runCatching {
            CgAntiAddiction.getInstance().getAge(context)
        }.getOrElse { 0 }
    }

    fun getPassword(context: Context): String {
        return runCatching {
            CgAntiAddiction.getInstance().getPwd(context)
        }.getOrElse { "" }
    }

    fun getUserId(context: Context): String {
        return runCatching {
            CgAntiAddiction.getInstance().getUserId(context)
        }.getOrElse { "" }
    }

    fun getUserIdCompat(context: Context): String {
        return getUserId(context)
    }

    fun getUserName(context: Context): String {
        return runCatching {
            CgAntiAddiction.getInstance().getUserName(context)
        }.getOrElse { "" }
    }

    /**
     * Unlike the getters, any exception from init reaches the caller.
     */
    fun initSdk(activity: Activity) {
        CgAntiAddiction.getInstance().init(activity)
    }

    fun onStop(activity: Activity) {}

    fun attachApplication(application: Application) {
        // Each call registers a new listener instance, so calling it twice registers two.
        application.registerActivityLifecycleCallbacks(AntiAddictionLifecycleListener())
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
