/*
 * Gives one device id per process, read from preferences or created once and stored there. A
 * volatile field and a class lock make concurrent first calls resolve it a single time.
 */
package com.lanvilia.alone.util

import android.content.Context
import com.lanvilia.alone.AntiAddictionManager
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil

class DeviceIdHolder {

    companion object {
        fun getOrCreateDeviceId(context: Context?): String {
            // A null context returns an empty string and leaves the cached id alone.
            if (context == null) return ""

            // Double-checked: stored id first, then the user id, then a generated phone id
            if (deviceId == null) {
                synchronized(DeviceIdHolder::class.java) {
                    if (deviceId == null) {
                        deviceId = PreferenceHelper.getString("key_device_id")
                        if (deviceId.isNullOrEmpty()) {
                            deviceId = AntiAddictionManager.getUserId(context)

                            if (deviceId.isNullOrEmpty()) {
                                deviceId = HttpUtil.generatePhoneId(context)
                            }

                            PreferenceHelper.putString("key_device_id", deviceId ?: "")
                        }
                    }
                }
            }

            return deviceId!!
        }

        /**
         * Volatile so a thread that skips the lock sees the id written inside it.
         */
        @Volatile
        private var deviceId: String? = null
    }
}
