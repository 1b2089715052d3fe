/*
 * Gives fixed answers with no SDK behind them: isEnabled always returns true, and checkAccount
 * calls back at once with true and an empty message. showTip ends the app through AppUtils.
 */
package com.lanvilia.alone

import android.app.Activity
import android.app.Application
import android.content.Context
import com.lanvilia.alone.util.AppUtils
import java.util.HashMap

object PlaceholderHelper {
    // Stub methods; all except showTip are no-ops.
    fun setLockState(lock: String) {}
    fun isEnabled(): Boolean = true
    fun initSdk(application: Application) {}
    fun checkAccount(activity: Activity, callback: (Boolean, String?) -> Unit) { callback(true, "") }
    fun recordEvent(context: Context?, key: String, map: HashMap<String, Any>?) {}
    fun showTip(activity: Activity?) {
        AppUtils.exitApp(activity)
    }
}
