/*
 * Resolves one device id per process, caches it in a volatile field, and persists it in
 * preferences under key_device_id so that later launches reuse it.
 */
package com.lanvilia.alone.util

import android.content.Context
import com.lanvilia.alone.AppInfo
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil

class DeviceIdProvider {
    companion object {
        @Volatile
        private var cachedDeviceId: String? = null
        fun getDeviceId(context: Context?): String {
            // A null context returns an empty string and leaves the cache unset, so a later call
            // with a context still resolves the id.
            if (context == null) {
                return ""
            }
            // The volatile read skips the lock once the id is set, and the second check inside
            // stops two threads from both resolving it.
            if (cachedDeviceId == null) {
                synchronized(DeviceIdProvider::class.java) {
                    if (cachedDeviceId == null) {
                        // Stored id first, then the app's id, then a generated phone id
                        cachedDeviceId = PreferenceUtil.getString(context, "key_device_id", "")
                        if (cachedDeviceId.isNullOrEmpty()) {
                            cachedDeviceId = AppInfo.getDeviceIdentifier(context)
                            if (cachedDeviceId.isNullOrEmpty()) {
                                cachedDeviceId = HttpUtil.generatePhoneId(context)
                            }
                            // Runs only when no stored id was found, so an existing stored value
                            // is never overwritten.
                            PreferenceUtil.putString(context, "key_device_id", cachedDeviceId)
                        }
                    }
                }
            }
            return cachedDeviceId!!
        }
    }
}
