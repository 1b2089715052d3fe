package com.lanvilia.alone

import android.app.Activity
import android.widget.Toast
import com.lanvilia.alone.standin.AdService
import com.lanvilia.alone.util.Localizer
import org.json.JSONObject

/**
 * Shows rewarded videos for the script. The result goes to the listener that SalGameLauncher sets.
 */
object AdHelper {

    private var adResultListener: ((adResult: Boolean, rewardedInfo: JSONObject?) -> Unit)? = null

    fun setAdResultListener(listener: (adResult: Boolean, rewardedInfo: JSONObject?) -> Unit) {
        adResultListener = listener
    }

    /**
     * Returns "1" when a video is shown and "0" when none is cached. Without a cached video,
     * offlineTrend "1" skips the ad in the player's favour; any other value reports no reward.
     */
    fun showAdVideo(activity: Activity, adType: String, wIndex: String, offlineTrend: String = "1"): String {
        if (AdService.isReady(adType)) {
            AdService.show(activity, adType) { rewarded ->
                report(rewarded, adType, wIndex)
            }
            return "1"
        }

        val skip = offlineTrend == "1"
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                Localizer.getString(if (skip) "KEY_OF_HAD_SKIP_AD" else "KEY_OF_NO_AD_CACHE"),
                Toast.LENGTH_SHORT
            ).show()
            report(skip, adType, wIndex)
        }
        return "0"
    }

    private fun report(rewarded: Boolean, adType: String, wIndex: String) {
        val info = JSONObject()
        info.put("state", if (rewarded) "1" else "0")
        info.put("adType", adType)
        info.put("wIndex", wIndex)
        adResultListener?.invoke(rewarded, info)
    }
}
