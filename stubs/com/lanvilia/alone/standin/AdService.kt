// Stand-in for the rewarded-video ad SDK that AdHelper asks for videos. It has no video unless a
// test's own call loads one; a loaded video is watched to the end once and then is gone.
package com.lanvilia.alone.standin

import android.app.Activity

object AdService {

    private val loaded = HashSet<String>()

    fun load(adType: String) {
        loaded.add(adType)
    }

    fun isReady(adType: String): Boolean = loaded.contains(adType)

    fun show(activity: Activity, adType: String, onClosed: (rewarded: Boolean) -> Unit) {
        activity.runOnUiThread {
            onClosed(loaded.remove(adType))
        }
    }
}
