/*
 * Runs on a Timer thread and checks each tick whether a stored user whose age is known, nonzero
 * and below ActivityManager.LimitAge may still play. When DateUtil.canPlay() says no, it shows
 * PlayLimitTipDialog on the UI thread, sets TimerUtil.flag and cancels its own Timer. TimerUtil
 * holds the state shared across ticks.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil
import com.velnelia.opalyer.antiaddictionkit.util.Func0
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import java.util.Timer
import java.util.TimerTask

class StartTimerTask(private val timer: Timer) : TimerTask() {
    override fun run() {
        if (TimerUtil.flag) {
            // 已经开启了提示弹窗
            return
        }
        val instance = CgAntiAddiction.getInstance()
        val activity = instance.activityWeakReference.get()
        val user = SharePreferenceUtil.getUserInfo(activity)
        val age = user?.age
        if (age != null && age < ActivityManager.LimitAge && age != 0) {
            // The refresh repeats every 120 ticks. On the reset tick, count goes from 0 to 1 and
            // is back at 120 after 119 more ticks.
            if (TimerUtil.count >= 60 * 2) {
                TimerUtil.count = 0
                DateUtil.getServiceDate()
            }
            TimerUtil.count++
            if (!DateUtil.canPlay() && activity != null) {
                runCatching {
                    ThreadSwitchHelper.getInstance().doOnUiThread(Func0 {
                        TimerUtil.dialog = PlayLimitTipDialog(activity).build()
                        TimerUtil.dialog?.show()
                        TimerUtil.flag = true
                        timer.cancel()
                    })
                }.onFailure {
                    it.toString()
                }
            }
        } else {
            // If the user is unknown, aged 0, or at or above the limit, any stored limit dialog is
            // dismissed.
            TimerUtil.dialog?.dismiss()
        }
    }
}
