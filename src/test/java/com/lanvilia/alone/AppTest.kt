/*
 * Covers the shop screen, log upload, back-press exit, age gate, AppUtils helpers and device id by
 * running MainActivity through GameRun under Robolectric. Before each test, statics kept across
 * tests are reset through SalGameLauncherTest.freshProcess and a new GameBackend is started, which
 * tearDown stops. Timed paths are driven by moving the main looper's clock forward with later()
 * and await().
 */
package com.lanvilia.alone

import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvilia.alone.pay.CgSkuDetail
import com.lanvilia.alone.standin.BillingService
import com.lanvilia.alone.util.AppUtils
import com.lanvilia.alone.util.DeviceIdHolder
import com.lanvilia.alone.util.Localizer
import com.lanvilia.alone.util.LogUploadUtil
import com.lanvilia.alone.util.PreferenceHelper
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.dialog.TimerUtil
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import standin.GameBackend
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.math.abs

/** The shop, log upload, the age gate, AppUtils and the device id. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Started in setUp and stopped in tearDown, so every test has a backend of its own.
     */
    private lateinit var backend: GameBackend
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Clears statics left by earlier tests, such as a cached device id or store products,
        // before the backend and the activity start.
        SalGameLauncherTest.freshProcess()
        backend = GameBackend.start()
    }

    @After fun tearDown() = GameBackend.stop()

    /**
     * Moves the main looper's clock forward by ms and runs the tasks due in that span; the
     * back-press window and the toasts after a click depend on it.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun shopListsTheStoreBuysThroughThePayCallbackAndAnswersOnceOnClose() {
        // The product must be in the store before the shop opens, since the shop lists it as its
        // one row.
        BillingService.products += CgSkuDetail("gem", "Gems", "6.00")
        val game = GameRun().surface()
        val answers = game.send("""{"type":"callPlatformMall"}""")
        val intent = shadowOf(game.activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val shop = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup()
        val list = shop.get().findViewById<RecyclerView>(R.id.recycler_view)
        // The list fills asynchronously, so the row is read only after it appears.
        await { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Gems", row.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("6.00 购买", row.findViewById<TextView>(R.id.tv_buy).text.toString())

        // Unpaid, a click shows the failure toast and leaves the shop open; paid, it shows success
        // and finishes the shop.
        row.findViewById<View>(R.id.tv_buy).performClick()
        later(100)
        assertEquals(Localizer.getString("KEY_OF_PAY_FAIL"), ShadowToast.getTextOfLatestToast())
        assertFalse(shop.get().isFinishing)
        BillingService.paid = true
        row.findViewById<View>(R.id.tv_buy).performClick()
        later(100)
        assertEquals(Localizer.getString("KEY_OF_PAY_SUCCESS"), ShadowToast.getTextOfLatestToast())
        assertTrue(shop.get().isFinishing)
        // Finishing alone sends nothing; the single "{}" answer comes once the shop is destroyed.
        assertTrue(answers.isEmpty())
        shop.pause().stop().destroy()
        assertEquals(listOf("{}"), answers.map { it.toString() })
        // a later shop, opened without a request, answers nobody
        Robolectric.buildActivity(shop.get().javaClass, intent).setup().destroy()
        assertEquals(1, answers.size)
    }

    @Test fun logUploadSendsTheCacheDeletesItAndThanksWithTheUid() {
        SharePreferenceUtil.updateUserInfo(app, """{"uid":4242,"loginName":"u1","loginPassword":"p1"}""")
        val activity = GameRun().activity
        val cache = File(activity.externalCacheDir, "salLogCache.txt")
        LogUploadUtil.appendLog(activity, "step 1")
        LogUploadUtil.uploadLog(activity)
        // A successful upload deletes the cache file, then shows the thank-you dialog with the
        // stored uid 4242.
        await { !cache.exists() }
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val sent = backend.logs.single()
        // appendLog ends each entry with a space and a newline.
        assertEquals("step 1 \n", sent.get("logContent").asString)
        assertEquals("4242", sent.get("uid").asString)
        assertTrue(sent.get("deviceInfo").asString.contains("总内存"))
        assertEquals("${Localizer.getString("KEY_OF_CLICK_FEEDBACK")} \n uid: 4242",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // with the backend down the cache stays for the next upload
        GameBackend.stop()
        LogUploadUtil.appendLog(activity, "step 2")
        LogUploadUtil.uploadLog(activity)
        // A failed upload still closes its progress dialog, and the cache holds only step 2, since
        // step 1 went with the earlier successful upload.
        await { LogUploadUtil.progressDialog?.isShowing == false }
        assertEquals("step 2 \n", cache.readText())
    }

    @Test fun backPressExitsOnlyOnASecondPressWithin2s() {
        val activity = GameRun().activity
        later(3000)
        activity.onBackPressed()
        assertEquals(Localizer.getString("KEY_OF_CLICK_EXIT"), ShadowToast.getTextOfLatestToast())
        // 2.5 s after the first press lies outside the 2 s window, so the second press only toasts
        // again; the third, 1 s after the second, falls inside and exits.
        later(2500)
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing || ShadowProcess.wasKilled(Process.myPid()))
        later(1000)
        activity.onBackPressed()
        assertTrue(activity.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test fun ageGateShowsThePlayLimitToAMinorOutsideThePlayWindow() {
        val wednesday10am = Instant.parse("2026-12-16T02:00:00Z").toEpochMilli()   // 10:00 in GMT+8
        backend.setTime(wednesday10am)
        SharePreferenceUtil.updateUserInfo(app, """{"uid":${backend.addUser("kid01", "pass1234", "20150101")},"loginName":"kid01","loginPassword":"pass1234","age":11}""")
        // Cleared so the await below can only pass once the gate sets the flag in this test.
        TimerUtil.flag = false
        val activity = GameRun().activity
        // timeVerify should settle at the device clock minus the backend's time; a minute's
        // tolerance covers the time elapsed meanwhile.
        await { abs(DateUtil.timeVerify - (System.currentTimeMillis() - wednesday10am)) < 60_000 }
        // the kit hands on after a login: the host answers status 1 and opens its age gate
        CgAntiAddiction.getInstance().callback.continuePlay()
        await { TimerUtil.flag }
        assertTrue(TimerUtil.dialog!!.isShowing)
    }

    @Test fun firstEntryTodayAndNestedKeys() {
        GameRun()
        // An old stored date makes the first call true; that call records today, so the second is
        // false.
        PreferenceHelper.putString("MX_ALONE_IS_FIRST_ENTRY_TODAY", "2000-0-1")
        assertTrue(AppUtils.isFirstEntryToday())
        assertFalse(AppUtils.isFirstEntryToday())

        // url sits two levels deep and is still found; the text "null" comes back as null, as does
        // an absent key.
        val map = AppUtils.jsonToMap("""{"type":"x","data":{"inner":{"url":"https://a.example/"}},"t2":"null"}""")
        assertEquals("https://a.example/", AppUtils.findValueByKey<String>("url", map))
        assertNull(AppUtils.findValueByKey<String>("t2", map))
        assertNull(AppUtils.findValueByKey<String>("missing", map))
    }

    @Test fun deviceIdIsTheStoredOneElseTheUserIdElseAGeneratedOneAndIsKept() {
        GameRun()
        val generated = DeviceIdHolder.getOrCreateDeviceId(app)
        assertTrue(generated.isNotEmpty())
        SharePreferenceUtil.updateUserInfo(app, """{"uid":777,"loginName":"u","loginPassword":"p"}""")
        // Storing a user afterwards leaves the made id unchanged, and the id is saved under
        // key_device_id.
        assertEquals(generated, DeviceIdHolder.getOrCreateDeviceId(app))
        assertEquals(generated, PreferenceHelper.getString("key_device_id"))

        // With the cached id cleared and the stored one empty, uid 777 is used; a non-empty stored
        // id wins over it.
        SalGameLauncherTest.freshProcess()
        PreferenceHelper.putString("key_device_id", "")
        assertEquals("777", DeviceIdHolder.getOrCreateDeviceId(app))

        SalGameLauncherTest.freshProcess()
        PreferenceHelper.putString("key_device_id", "stored-id")
        assertEquals("stored-id", DeviceIdHolder.getOrCreateDeviceId(app))
    }
}
