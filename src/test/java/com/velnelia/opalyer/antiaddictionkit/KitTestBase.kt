package com.velnelia.opalyer.antiaddictionkit

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseDialog
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback
import com.velnelia.opalyer.antiaddictionkit.util.ClickUtil
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.GameBackend
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/** Kit tests: the backend stand-in's clock is a Tuesday 10:00 (GMT+8), outside minors' play hours. */
abstract class KitTestBase {
    companion object {
        const val TUESDAY_10AM = 1736215200000L
        lateinit var backend: GameBackend

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = GameBackend.start()
            backend.setTime(TUESDAY_10AM)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = GameBackend.stop()
    }

    /**
     * Bumped by the kit's callback, so tests can count continuePlay and exit calls.
     */
    var played = 0
    var exited = 0
    lateinit var activity: Activity

    @Before
    fun setUpKit() {
        // the kit's user cache and click guard outlive a test's preferences and clock
        (SharePreferenceUtil::class.java.getDeclaredField("readUserFlag").apply { isAccessible = true }
            .get(null) as AtomicBoolean).set(true)
        ClickUtil::class.java.getDeclaredField("preTime").apply { isAccessible = true }.setLong(null, 0L)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.INTERNET) // granted at install
        idle(5000) // the kit's double-tap windows count from boot
        CgAntiAddiction.getInstance().setNeedAntiAddiction(true).setScreenOrientation(1)
            .setCallback(object : AntiAddictionCheckCallback {
                override fun continuePlay() {
                    played++
                }

                override fun exit() {
                    exited++
                }
            }).init(activity)
        val offset = DateUtil::class.java.getDeclaredField("timeVerify").apply { isAccessible = true }
        waitFor { Math.abs(offset.getLong(DateUtil) - (System.currentTimeMillis() - TUESDAY_10AM)) < 60_000 }
    }

    @After
    fun tearDownKit() {
        // clear() is called on the classes, not on an instance, so it acts on state shared across
        // tests; idling runs anything it posts.
        BaseDialog.clear()
        BaseActivityDialog.clear()
        idle(0)
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks due in that span; idle(0) runs
     * only what is due now.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls up to 400 rounds of 50 ms looper time plus 20 ms real sleep for work off the main
     * thread: 20 s of looper time and at least 8 s of real time.
     */
    fun waitFor(cond: () -> Boolean) {
        repeat(400) {
            idle(50)
            if (cond()) return
            Thread.sleep(20)
        }
        fail("condition not reached; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    /**
     * getShownDialogs keeps dialogs shown earlier, hence the isShowing filter.
     */
    inline fun <reified T : Dialog> shown(): T? =
        ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { it.isShowing }

    inline fun <reified T : Dialog> awaitShown(): T {
        waitFor { shown<T>() != null }
        return shown<T>()!!
    }

    /**
     * Clicks the view, then runs whatever the click posted.
     */
    fun click(v: View) {
        v.performClick()
        idle(0)
    }
}
