/*
 * Stores and reads string preferences in one private SharedPreferences file. If the application
 * context is null, reads return "" and writes are silently skipped.
 */
package com.lanvilia.alone.util

import android.annotation.SuppressLint
import android.content.Context
import com.lanvilia.alone.MxApplication

object SpUtil {
    fun getPreference(id: String): String {
        return MxApplication.context?.getSharedPreferences("MX_ALONE_SP_NAME", Context.MODE_PRIVATE)?.getString(id, "") ?: ""
    }

    @SuppressLint("ApplySharedPref")
    fun putPreference(id: String, value: String) {
        MxApplication.context?.getSharedPreferences("MX_ALONE_SP_NAME", Context.MODE_PRIVATE)?.edit()?.run {
            this.putString(id, value)
            // `commit` writes to disk synchronously on the calling thread, which is why the lint
            // warning is suppressed.
            commit()
        }
    }
}
