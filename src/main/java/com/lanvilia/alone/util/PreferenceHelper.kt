/*
 * Reads and writes strings in the private preference file MX_ALONE_SP_NAME through the application
 * context, and does nothing useful before that context is set.
 */
package com.lanvilia.alone.util

import android.annotation.SuppressLint
import android.content.Context
import com.lanvilia.alone.MxApplication

object PreferenceHelper {
    /**
     * get string value
     */
    fun getString(id: String): String? {
        // Without a context, or for a missing key, the result is an empty string.
        if (MxApplication.context == null) return ""
        val context: Context = MxApplication.context!!

        val pref = context.getSharedPreferences("MX_ALONE_SP_NAME", Context.MODE_PRIVATE)
        return pref.getString(id, "")
    }

    /**
     *  put String
     */
    @SuppressLint("ApplySharedPref")
    fun putString(id: String, value: String) {
        if (MxApplication.context == null) return
        val context: Context = MxApplication.context!!

        val pref = context.getSharedPreferences("MX_ALONE_SP_NAME", Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString(id, value)
        // commit writes to disk before returning, which the lint suppression allows.
        edit.commit()
    }
}
