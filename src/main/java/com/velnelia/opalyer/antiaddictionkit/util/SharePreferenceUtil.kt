/*
 * Reads and writes settings in one private preferences file: device id, environment, play time, a
 * first-launch flag, an auth token and the user's JSON. Every method handles a null context by
 * returning a default or doing nothing. User info is also cached in memory. updateUserInfo marks
 * that cache stale, and getUserInfo then reloads it from preferences, falling back to DataHelper.
 * Writes use commit, so they finish before the method returns.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.annotation.SuppressLint
import android.content.Context
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import com.velnelia.opalyer.antiaddictionkit.data.DataHelper
import java.util.concurrent.atomic.AtomicBoolean

object SharePreferenceUtil {
    private const val ANTI_ADDICTION_SP_NAME = "ANTI_ADDICTION_SP_NAME"

    private const val PREFIX_KEY_OF_USER_INFO = "PREFIX_KEY_OF_USER_INFO_NEW"

    private const val KYE_OF_ENV = "KYE_OF_ENV"

    private const val KEY_OF_PLAY_TIME = "KEY_OF_PLAY_TIME"

    private const val KYE_OF_IS_FIRST_IN = "KYE_OF_IS_FIRST_IN"

    private const val KYE_OF_ANDROID_ID = "KYE_OF_ANDROID_ID"

    private const val KEY_OF_AUTH_TOKEN = "KEY_OF_AUTH_TOKEN"

    /**
     * The last user info loaded by getUserInfo, returned directly while readUserFlag is false.
     */
    private var currentUserInfo: LoginResult? = null

    /**
     * True means the cache must be reloaded. It starts true so the first read goes to storage, and
     * updateUserInfo sets it again.
     */
    private val readUserFlag = AtomicBoolean(true)

    /**
     * A null context and a missing key both give an empty string.
     */
    fun getAndroidId(context: Context?): String? {
        context ?: return ""
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        return sp.getString(KYE_OF_ANDROID_ID, "")
    }

    fun getEnv(context: Context?): String {
        context ?: return ""
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        return sp.getString(KYE_OF_ENV, "")?:""
    }

    fun getPlayTime(context: Context?): Long {
        context ?: return 0L
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        return sp.getLong(KEY_OF_PLAY_TIME, 0L)
    }

    @Synchronized
    fun getUserInfo(context: Context?): LoginResult? {
        // A cached null never short-circuits, so a missing user is looked up again on every call.
        if (currentUserInfo != null && readUserFlag.get() == false) {
            return currentUserInfo
        }
        context ?: return null
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        var result = CgGsonUtil.fromJson<LoginResult>(
            sp.getString(PREFIX_KEY_OF_USER_INFO, ""),
            LoginResult::class.java
        )
        if (result == null) {
            // When the stored JSON gives nothing, DataHelper's copy is used and then cached.
            result = DataHelper.getLoginResult(context)
        }
        currentUserInfo = result
        readUserFlag.set(false)
        return result
    }

    fun isFirstIn(context: Context?): Boolean {
        context ?: return false
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        // Returns true until updateIsFirstIn stores false.
        return sp.getBoolean(KYE_OF_IS_FIRST_IN, true)
    }

    fun resetPlayTime(context: Context?) {
        context ?: return
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putLong(KEY_OF_PLAY_TIME, 0L)
        edit.commit()
    }

    @SuppressLint("ApplySharedPref")
    fun saveEnv(context: Context?, env: String) {
        context ?: return
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putString(KYE_OF_ENV, env)
        edit.commit()
    }

    fun savePlayTime(context: Context?, playTime: Long) {
        context ?: return
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putLong(KEY_OF_PLAY_TIME, playTime)
        edit.commit()
    }

    @SuppressLint("ApplySharedPref")
    fun setAuthToken(context: Context?, authToken: String?) {
        context ?: return
        val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
        // Passing a null token to putString removes the key.
        sp.edit().putString(KEY_OF_AUTH_TOKEN, authToken).commit()
    }

    @SuppressLint("ApplySharedPref")
    fun updateAndroidId(context: Context?, androidId: String) {
        if (context != null) {
            val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
            val edit = sp.edit()
            edit.putString(KYE_OF_ANDROID_ID, androidId)
            edit.commit()
        }
    }

    @SuppressLint("ApplySharedPref")
    fun updateIsFirstIn(context: Context?) {
        if (context != null) {
            val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
            val edit = sp.edit()
            edit.putBoolean(KYE_OF_IS_FIRST_IN, false)
            edit.commit()
        }
    }

    @SuppressLint("ApplySharedPref")
    @Synchronized
    fun updateUserInfo(context: Context?, userInfo: String?) {
        if (context != null && userInfo != null) {
            // Marks the cache stale instead of replacing it, so the next getUserInfo parses the
            // JSON stored here.
            readUserFlag.set(true)
            val sp = context.getSharedPreferences(ANTI_ADDICTION_SP_NAME, Context.MODE_PRIVATE)
            val edit = sp.edit()
            edit.putString(PREFIX_KEY_OF_USER_INFO, userInfo)
            edit.commit()
            val result = CgGsonUtil.fromJson<LoginResult>(userInfo, LoginResult::class.java)
            // The parsed object also goes to DataHelper, which getUserInfo uses when the stored
            // JSON gives nothing.
            DataHelper.updateLoginResult(context, result)
        }
    }
}
