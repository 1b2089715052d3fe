/*
 * Checks that AlarmReceiver credits play time only while an activity is active. Each alarm adds
 * 5000 ms, replaces a stale cached age with one from the birthday and shows the play-limit tip.
 * LongRunningService adds 5000 ms per 5 s of looper time until it is destroyed.
 */
package com.velnelia.opalyer.antiaddictionkit

import android.app.Activity
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener
import com.velnelia.opalyer.antiaddictionkit.v2.timer.AlarmReceiver
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayTimeTest : KitTestBase() {

    @Test
    fun alarmCreditsPlayTimeWhileAnActivityIsActive() {
        // Resets the lifecycle listener's count, so no earlier activity counts as active.
        AntiAddictionLifecycleListener.activeActivityCount.set(0)
        // a minor whose stored age is out of date
        SharePreferenceUtil.updateUserInfo(activity, """{"uid":7,"age":18,"birthday":"20150101","loginName":"m7"}""")
        val alarm = AlarmReceiver.getInstance()
        alarm.onReceive(activity)
        assertEquals(0L, SharePreferenceUtil.getPlayTime(activity))

        // counted by the listener MxApplication registers
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        alarm.onReceive(activity)
        assertEquals(5000L, SharePreferenceUtil.getPlayTime(activity))
        // The cached age 18 becomes 10 from the birthday, which brings up the minor's limit tip.
        assertEquals(10, SharePreferenceUtil.getUserInfo(activity)!!.age)
        awaitShown<PlayLimitTipDialog>()
        assertTrue(alarm.isHadShowDialog)

        val service = Robolectric.buildService(LongRunningService::class.java).create().startCommand(0, 1)
        // Play time goes 5000 after the first alarm, 10000 after one service round, unchanged
        // while stopped, 15000 after restart, then unchanged once the service is destroyed.
        idle(5000)
        assertEquals(10000L, SharePreferenceUtil.getPlayTime(activity))
        game.pause().stop() // in the background: no play time
        idle(5000)
        assertEquals(10000L, SharePreferenceUtil.getPlayTime(activity))
        game.start()
        idle(5000)
        assertEquals(15000L, SharePreferenceUtil.getPlayTime(activity))
        service.destroy()
        idle(10000)
        assertEquals(15000L, SharePreferenceUtil.getPlayTime(activity))
    }
}
