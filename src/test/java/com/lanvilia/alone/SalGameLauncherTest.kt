/*
 * Checks each message type the game script can send over the bridge and the answers it gets, plus
 * the work the app does on start, by running the game through GameRun. Messages go through
 * GameRun.send, whose returned list gathers the answers, either at once or later, so later ones
 * are awaited before being read. One GameBackend serves the whole class, and a test that stops it
 * starts it again. freshProcess resets static state kept across tests and runs before each test
 * here and in AppTest.
 */
package com.lanvilia.alone

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Process
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.engine.openglesengine.base.GlobalData
import com.engine.openglesengine.base.JSCallback
import com.engine.openglesengine.main.MySurfaceView
import com.hhcoco.wangliang.mylibrary.R
import com.lanvilia.alone.pay.CgSkuDetail
import com.lanvilia.alone.standin.AdService
import com.lanvilia.alone.standin.BillingService
import com.lanvilia.alone.util.AppUtils
import com.lanvilia.alone.util.DeviceIdHolder
import com.lanvilia.alone.util.Localizer
import com.lanvilia.alone.web.WebActivity
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2PasswordDialog
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.GameBackend
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** The start, and each request of the game script as SalGameLauncher answers it. */
@RunWith(RobolectricTestRunner::class)
class SalGameLauncherTest {
    companion object {
        /**
         * One backend for the class; a test that stops it must start a new one and store it here,
         * as the offline test does.
         */
        lateinit var backend: GameBackend
        @BeforeClass @JvmStatic fun up() { backend = GameBackend.start() }
        @AfterClass @JvmStatic fun down() = GameBackend.stop()

        /** Clears what the process keeps between tests: the kit's user cache, the device id, the store. */
        fun freshProcess() {
            // These statics outlive a single test, so each is put back to a starting value before
            // the next.
            ReflectionHelpers.getStaticField<AtomicBoolean>(SharePreferenceUtil::class.java, "readUserFlag").set(true)
            // With the cached id null, the next getOrCreateDeviceId reads the stored preference
            // again.
            ReflectionHelpers.setStaticField(DeviceIdHolder::class.java, "deviceId", null)
            BillingService.products.clear()
            BillingService.paid = false
            // Zero here means no earlier back press counts toward the exit window.
            ReflectionHelpers.setStaticField(AppUtils::class.java, "lastBackPressTime", 0L)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshProcess()

    /**
     * Builds JSON text from pairs; nested JSONObject values stay objects.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs)).toString()
    private fun texts(list: List<JSONObject>) = list.map { it.toString() }
    private fun storeUser(name: String, pwd: String, uid: Int) = SharePreferenceUtil.updateUserInfo(app,
        json("loginName" to name, "loginPassword" to pwd, "uid" to uid))
    /**
     * The most recently shown dialog of type T, or null if there is none.
     */
    private inline fun <reified T> shown() = ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull()

    @Test fun startShowsTheSurfaceRunsMainJsWithTheScreenSizeAndCopiesOldSaves() {
        mountStorage()
        val saves = File(app.obbDir, "res/SaveLoad_1").apply { mkdirs() }
        // On start save_1 and auto_save_2 get _en copies; save_3's _en file exists already and
        // keeps its own text, and neither an _en file nor notes is copied.
        for (name in listOf("save_1", "auto_save_2", "save_3", "save_3_en", "notes")) File(saves, name).writeText(name)
        // Reset so the count of 1 below comes from the started game screen alone.
        AntiAddictionLifecycleListener.activeActivityCount.set(0)

        val game = GameRun().surface()

        assertTrue(game.container.getChildAt(0) is MySurfaceView)
        // MxApplication has the kit count the started screen, so play time is credited
        assertEquals(1, AntiAddictionLifecycleListener.activeActivityCount.get())
        val metrics = app.resources.displayMetrics
        // The script's globals hold the display size in pixels.
        assertEquals(metrics.widthPixels, (game.script("gameWidth") as Number).toInt())
        assertEquals(metrics.heightPixels, (game.script("gameHeight") as Number).toInt())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.activity.requestedOrientation)
        assertEquals("save_1", File(saves, "save_1_en").readText())
        assertEquals("auto_save_2", File(saves, "auto_save_2_en").readText())
        assertEquals("save_3_en", File(saves, "save_3_en").readText())
        assertFalse(File(saves, "save_3_en_en").exists() || File(saves, "notes_en").exists())
        assertEquals("${saves.path}/", GlobalData.savePath)
        // Leaving the screen pauses the engine; the renderer sees it and is answered with a resume
        game.controller.pause()
        game.frames(1)
        game.controller.resume()
        assertEquals(2, GlobalData.interruptStatus)
    }

    @Test fun platformTerminalAndLanguageRequests() {
        val game = GameRun().surface()
        assertEquals(listOf("""{"getPlatformInformation":300}"""), texts(game.send(json("type" to "getPlatformInformation"))))
        assertEquals(listOf("""{"getTerminalInformation":1}"""), texts(game.send(json("type" to "getTerminalInformation"))))
        // The default locale is put back in finally, so later tests see the original.
        val saved = Locale.getDefault()
        try {
            // Korean maps to ko and simplified Chinese to zh-CN; German, with no code of its own,
            // gets zh-EN.
            for ((locale, code) in listOf(Locale.SIMPLIFIED_CHINESE to "zh-CN", Locale.KOREA to "ko", Locale.GERMANY to "zh-EN")) {
                Locale.setDefault(locale)
                assertEquals(code, game.send(json("type" to "getLanguage")).single().getString("localLanguage"))
            }
        } finally {
            Locale.setDefault(saved)
        }
        game.send(json("type" to "language", "data" to "ko"))
        assertEquals("ko", Localizer.language)

        // Besides setting the language, this stops the engine, starts MainActivity anew and
        // finishes the current screen.
        game.send(json("type" to "reloadbylanguage", "data" to "zh-TW"))
        assertEquals("zh-TW", Localizer.language)
        assertTrue(GlobalData.stopEngine)
        assertEquals(MainActivity::class.java.name, shadowOf(game.activity).nextStartedActivity.component!!.className)
        assertTrue(game.activity.isFinishing)
    }

    @Test fun deviceAndUserMakesAUserOnceThenAnswersWithTheStoredOne() {
        val game = GameRun().surface()
        val first = game.send(json("type" to "getDeviceAndUser"))
        // The first answer comes only after the user is made on the backend, so it is awaited; the
        // repeat below is read at once.
        await { first.isNotEmpty() }
        val answer = first.single()
        val user = SharePreferenceUtil.getUserInfo(app)!!
        assertTrue(answer.getBoolean("result"))
        assertEquals(user.uid.toString(), answer.getString("userId"))
        assertNotEquals(0, user.uid)
        // deviceId is the analytics id, and newEquipmentId the one from DeviceIdHolder.
        assertEquals(UmengSdk.getAnalyticsId(app), answer.getString("deviceId"))
        assertEquals(DeviceIdHolder.getOrCreateDeviceId(app), answer.getString("newEquipmentId"))
        assertEquals("2.5.20221129", answer.getString("appVer"))

        // a stored user is answered at once
        assertEquals(user.uid.toString(), game.send(json("type" to "getDeviceAndUser")).single().getString("userId"))
    }

    @Test fun callLoginShowsTheKitLoginAndALoginAnswersStatus1() {
        backend.addUser("player7", "pass1234", "19900101")
        val game = GameRun().surface()
        val answers = game.send(json("type" to "callLogin", "data" to JSONObject().put("style", "1")))
        await { shown<V2LoginDialog>()?.isShowing == true }
        val login = shown<V2LoginDialog>()!!
        login.findViewById<TextView>(R.id.edit_id).text = "player7"
        login.findViewById<TextView>(R.id.edit_password).text = "pass1234"
        login.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(login.findViewById<android.view.View>(R.id.tv_login).performClick())
        await { shown<V2PasswordDialog>()?.isShowing == true }
        // Nothing is answered until the password dialog is confirmed; then the answer is status 1.
        assertTrue(answers.isEmpty())
        shown<V2PasswordDialog>()!!.findViewById<TextView>(R.id.positive).performClick()
        await { answers.isNotEmpty() }
        assertEquals(listOf("""{"status":"1"}"""), texts(answers))
        game.controller.pause().stop().destroy() // ends the age gate's timer, which would outlive the test
    }

    @Test fun loginOnlyInterfaceWithStoredCredentials() {
        val uid = backend.addUser("adult01", "pass1234", "19900101")
        // With stored credentials for a backend account, the request answers status 1 with no
        // dialog touched.
        storeUser("adult01", "pass1234", uid)
        val game = GameRun().surface()
        val answers = game.send(json("type" to "callLoginOnlyInterface"))
        await { answers.isNotEmpty() }
        assertEquals(listOf("""{"status":"1"}"""), texts(answers))
        game.controller.pause().stop().destroy()
    }

    @Test fun loginOnlyInterfaceWithoutStoredCredentialsLogsInTheFetchedUser() {
        val game = GameRun().surface()
        val answers = game.send(json("type" to "callLoginOnlyInterface"))
        // the fetched user has no real name yet: the login goes on to the kit's real-name prompt
        await { shown<RealNameTipDialog>()?.isShowing == true }
        assertTrue(texts(answers).toString(), answers.isEmpty())
        // A user was fetched and stored although no answer has come yet.
        assertTrue(SharePreferenceUtil.getUserInfo(app)!!.loginName.startsWith("mx"))
    }

    @Test fun loginOnlyInterfaceOfflineWithoutStoredCredentialsAnswersFailure() {
        val game = GameRun().surface()
        // With the backend down and no active network, the answer is status 0; finally starts a
        // new backend and stores it for the tests after.
        GameBackend.stop()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        try {
            val answers = game.send(json("type" to "callLoginOnlyInterface"))
            await { answers.isNotEmpty() }
            assertEquals(listOf("""{"status":"0"}"""), texts(answers))
        } finally {
            backend = GameBackend.start()
        }
    }

    @Test fun registerOnlyInterfaceAnswersTheNewAccount() {
        val game = GameRun().surface()
        // The request's wIndex is handed on to the kit as sourceGindex.
        val answers = game.send(json("type" to "callRegisterOnlyInterface", "data" to JSONObject().put("wIndex", "12")))
        await { answers.isNotEmpty() }
        val user = SharePreferenceUtil.getUserInfo(app)!!
        val answer = answers.single()
        // status is a boolean here, and the answer carries the stored user's name and password.
        assertTrue(answer.getBoolean("status"))
        assertEquals(user.loginName, answer.getString("userName"))
        assertEquals(user.loginPassword, answer.getString("password"))
        assertEquals("12", CgAntiAddiction.getInstance().sourceGindex)
    }

    @Test fun agreementPrivacyMallAndJumpUrlOpenTheirScreens() {
        val game = GameRun().surface()
        val shadow = shadowOf(game.activity)
        shadowOf(app).checkActivities(true) // as on a device: only declared screens start
        for ((type, url) in listOf("callOpenUserAgreement" to "https://terms.example/#/Service",
                "callOpenPrivacyPolicy" to "https://privacy.example/#/Privacy?source=dlb&platform=muxi")) {
            val answers = game.send(json("type" to type))
            // Each page opens WebActivity for a result, with the page address in its url extra.
            val started = shadow.nextStartedActivityForResult
            assertEquals("com.lanvilia.alone.web.WebActivity", started.intent.component!!.className)
            assertEquals(url, started.intent.getStringExtra("url"))
            val web = Robolectric.buildActivity(WebActivity::class.java, started.intent).setup().get()
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                web.findViewById<WebView>(com.lanvilia.alone.R.id.web_view).settings.mixedContentMode)
            // Nothing is answered while the page is open; "{}" arrives once the page's result is
            // delivered back to the game screen.
            assertTrue(answers.isEmpty())
            web.findViewById<android.view.View>(com.lanvilia.alone.R.id.iv_back_icon).performClick()
            assertTrue(web.isFinishing)
            shadow.receiveResult(started.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
            assertEquals(listOf("{}"), texts(answers))
        }
        // Earlier started screens are cleared, so the next one read is the shop.
        shadow.clearNextStartedActivities()
        game.send(json("type" to "callPlatformMall"))
        assertEquals("com.lanvilia.alone.pay.ShopActivity", shadow.nextStartedActivity.component!!.className)

        shadowOf(app).checkActivities(false) // the browser is no screen of this app
        game.send(json("type" to "callJumpUrl", "url" to "https://example.org/news"))
        // A url opens a view intent for it; a named target opens a fixed page; with neither,
        // nothing starts.
        assertEquals(Intent.ACTION_VIEW, shadow.peekNextStartedActivity().action)
        assertEquals("https://example.org/news", shadow.nextStartedActivity.dataString)
        game.send(json("type" to "callJumpUrl", "target" to "facebook"))
        assertEquals("https://www.facebook.com/ExampleGamePage/", shadow.nextStartedActivity.dataString)
        game.send(json("type" to "callJumpUrl"))
        assertNull(shadow.nextStartedActivity)
    }

    @Test fun pricesAndPurchasesFollowTheStore() {
        val game = GameRun().surface()
        val price = json("type" to "getPriceByGoodsID", "goodId" to "gem")
        val buy = json("type" to "buyGoodsFromGoogle", "goodId" to "gem")
        // With an empty store, the price is -1 with a toast, and a buy gets no answer.
        assertEquals(listOf("""{"price":"-1"}"""), texts(game.send(price)))
        assertEquals(Localizer.getString("KEY_OF_GOOD_LIST_NULL"), ShadowToast.getTextOfLatestToast())
        assertTrue(game.send(buy).isEmpty())

        BillingService.products += CgSkuDetail("gem", "Gems", "6.00")
        assertEquals(listOf("""{"price":"6.00"}"""), texts(game.send(price)))
        // With the product listed, an unpaid buy answers state 0 with the failure toast and a paid
        // one state 1 with success.
        assertEquals(listOf("""{"state":"0"}"""), texts(game.send(buy)))
        assertEquals(Localizer.getString("KEY_OF_PAY_FAIL"), ShadowToast.getTextOfLatestToast())
        BillingService.paid = true
        assertEquals(listOf("""{"state":"1"}"""), texts(game.send(buy)))
        assertEquals(Localizer.getString("KEY_OF_PAY_SUCCESS"), ShadowToast.getTextOfLatestToast())
    }

    @Test fun analyticsAchievementsLogsAndOtherMessages() {
        val game = GameRun().surface()
        // Analytics points and achievements are answered with an empty object.
        assertEquals(listOf("{}"), texts(game.send(json("type" to "googleBuryingPoint", "point_code" to "p1",
            "point_params" to JSONObject().put("lv", "3")))))
        assertEquals(listOf("{}"), texts(game.send(json("type" to "achievementUnlocked", "achievement" to "a1"))))

        val log = File(app.externalCacheDir, "salLogCache.txt")
        // A log message gets no answer; the empty entry adds nothing, and the others are written
        // with a space and a newline.
        assertTrue(game.send(json("type" to "sendSalLog", "detailLog" to "step 1")).isEmpty())
        game.send(json("type" to "sendSalLog", "detailLog" to ""))
        game.send(json("type" to "sendSalLog", "detailLog" to "step 2"))
        assertEquals("step 1 \nstep 2 \n", log.readText())

        assertEquals(listOf("""{"msg":"success"}"""), texts(game.send(json("type" to "mxum",
            "data" to JSONObject().put("event_name", "level_up").put("level", 3)))))
        // The event name is taken out and the remaining keys, here level 3, become its parameters.
        assertEquals("level_up" to hashMapOf<String, Any>("level" to 3), UmengSdk.events.last())
        // An unknown type gets a fixed failure message, while text that is not JSON gets no
        // answer.
        assertEquals(listOf("""{"msg":"falid"}"""), texts(game.send(json("type" to "nope"))))
        assertTrue(game.send("not json").isEmpty())
    }

    @Test fun adsUserDataErrorsAndExit() {
        val game = GameRun().surface()
        val answers = mutableListOf<JSONObject>()
        val cb = JSCallback { answers += it }
        // With no ad cached the call returns 0 and toasts; after load it returns 1, and that
        // answer carries wIndex 5.
        assertEquals("0", game.sal.SAL_showADVideo(json("adType" to "2", "wIndex" to "5", "offlineTrend" to "0"), cb))
        assertEquals(Localizer.getString("KEY_OF_NO_AD_CACHE"), ShadowToast.getTextOfLatestToast())
        AdService.load("2")
        assertEquals("1", game.sal.SAL_showADVideo(json("adType" to "2", "wIndex" to "5"), cb))
        // Text that is not JSON returns 0 yet still calls back with state 1 and the skip toast, so
        // the answers read 0, 1, 1.
        assertEquals("0", game.sal.SAL_showADVideo("not json", cb))
        assertEquals(Localizer.getString("KEY_OF_HAD_SKIP_AD"), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("0", "1", "1"), answers.map { it.getString("state") })
        assertEquals("5", answers[1].getString("wIndex"))

        // Only the platform field is answered.
        assertEquals("""{"platform":"ANDROID"}""", game.sal.SAL_getUserData().toString())

        game.sal.errorCatch("boom")
        // errorCatch writes its text to an error log file in resPath, and exactly one such file
        // exists afterwards.
        val logs = File(GlobalData.resPath).listFiles { f -> f.name.startsWith("error") && f.name.endsWith(".log") }!!
        assertEquals(listOf("boom"), logs.map { it.readText() })

        game.sal.SAL_exit()
        // Exiting finishes the screen, then kills the process.
        await { game.activity.isFinishing }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
