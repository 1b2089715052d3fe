/*
 * Hosts a script-driven game engine inside an activity and answers the script's requests to the
 * native side. start() sets orientation and engine paths, prepares save folders on the IO
 * dispatcher, then builds the GL surface on the main thread, whose ready callback runs startGame.
 * startGame registers the interaction object, runs the bundled main script and then a start
 * expression. Most script requests arrive through SAL_sendMessage, which branches on the message
 * "type" and keeps one JSCallback field per feature, so that later asynchronous results (ads,
 * login, prices, purchases, web pages) reach the script. The owning activity must forward onPause,
 * onResume and onActivityResult.
 */
package com.lanvilia.alone.sal

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.opengl.GLSurfaceView
import android.text.TextUtils
import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.engine.openglesengine.base.GlobalData
import com.engine.openglesengine.base.JSCallback
import com.engine.openglesengine.main.MySurfaceView
import com.engine.openglesengine.tool.EngineEncryption
import com.engine.openglesengine.tool.FileUtil
import com.engine.sal.InteractionFactory
import com.engine.sal.SALInterface
import com.lanvilia.alone.AdHelper
import com.lanvilia.alone.AppConfig
import com.lanvilia.alone.AntiAddictionManager
import com.lanvilia.alone.MainActivity
import com.lanvilia.alone.PayManager
import com.lanvilia.alone.PlaceholderHelper
import com.lanvilia.alone.analytics.UmengAnalytics
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.mxum.handler.MxumHandler
import com.lanvilia.alone.pay.ShopActivity
import com.lanvilia.alone.util.AppUtils
import com.lanvilia.alone.util.DeviceIdHolder
import com.lanvilia.alone.util.FileHelper
import com.lanvilia.alone.util.Localizer
import com.lanvilia.alone.util.LogHelper
import com.lanvilia.alone.util.LogUploadUtil
import com.lanvilia.alone.util.StoragePaths
import com.lanvilia.alone.web.WebActivity
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * screenWidth and screenHeight are used only to pick the orientation in start; when container is
 * null the surface is still built but never attached to a view.
 */
class SalGameLauncher(
        private val context: AppCompatActivity,
        private val container: FrameLayout?,
        private val screenWidth: Int,
        private val screenHeight: Int
) {
    /**
     * Stays null until the main-thread coroutine in start builds it, so onPause, onResume and the
     * language reload use safe calls and do nothing before then.
     */
    private var surfaceView: MySurfaceView? = null

    /**
     * Each field keeps the most recent script callback for its feature; a new request of the same
     * kind overwrites it, so a late result from an older request goes to the newer callback.
     */
    private var adCallback: JSCallback? = null
    private var messageCallback: JSCallback? = null
    private var loginCallback: JSCallback? = null
    private var shopCallback: JSCallback? = null
    private var priceCallback: JSCallback? = null
    private var buyCallback: JSCallback? = null
    private var privacyCallback: JSCallback? = null
    private var agreementCallback: JSCallback? = null

    /**
     * Both scopes share this Job, so cancelling it would stop pending work in both; nothing in
     * this class cancels it.
     */
    private var job = Job()
    private val uiScope = CoroutineScope(job + Dispatchers.Main)
    private val ioScope = CoroutineScope(job + Dispatchers.IO)

    /**
     * These codes are passed to WebActivity.start and matched again in onActivityResult to find
     * which stored callback to answer.
     */
    private val privacyRequestCode = 323
    private val agreementRequestCode = 324

    /**
     * Writes only when the file does not exist yet; an existing file is left untouched and no
     * error is raised. Missing parent folders are created first, and any I/O failure is printed
     * and swallowed, so callers get no sign that the write failed.
     */
    private fun saveBytes(path: String, bytes: ByteArray, encrypt: Boolean) {
        val file = File(path)

        if (!file.exists()) {
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }

            try {
                file.createNewFile()

                val fos = FileOutputStream(file)
                val dos = DataOutputStream(fos)

                if (encrypt) {
                    // encodeData is called on the same array that is written below; errorCatch
                    // passes false, so this path is not taken for error logs.
                    EngineEncryption.getInstance().encodeData(bytes)
                }

                try {
                    dos.write(bytes)
                } finally {
                    fos.close()
                    dos.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fallback for message types that SAL_sendMessage has no branch for: only a "type" of "mxum"
     * is handled, by passing its "data" map to MxumHandler. The returned word is sent back to the
     * script under "msg". If "data" is not a map the cast throws, and SAL_sendMessage's catch then
     * replies with the exception text.
     */
    private fun parseMessage(message: String): String {
        val jsonObj = AppUtils.jsonToMap(message)

        if (jsonObj == null || jsonObj["type"] != "mxum") {
            return "falid"
        }

        val data = jsonObj["data"] as HashMap<*, *>
        MxumHandler.handle(context, data)
        return "success"
    }

    /**
     * Runs once from startGame before any script executes, so calls made while main.js loads
     * already find the ad listener and the interaction object in place.
     */
    private fun setupInteraction() {
        // Forward ad results to the script
        AdHelper.setAdResultListener { adResult, rewardedInfo ->
            val callback = adCallback

            // The reward info goes to whichever callback the last SAL_showADVideo stored; when
            // hosted by MainActivity the activity is told as well.
            callback?.callback(rewardedInfo)

            if (context is MainActivity) {
                context.onAdResult()
            }
        }

        SALInterface.getInstance().setInteractionObj(object : InteractionFactory {
            override fun SAL_share(var1: String, var2: String, callback: JSCallback?) {
                println("CG Box, share!")
            }

            // Each field is read in its own runCatching, so a missing key falls back on its own:
            // wIndex to "", adType to "2", offlineTrend to "1". For example {"adType":"1"} gives
            // adType "1", wIndex "" and trend "1". Text that is not JSON at all falls into the
            // catch and uses the shorter showAdVideo overload with "2" and "".
            override fun SAL_showADVideo(adText: String, callback: JSCallback?): String {
                adCallback = callback

                try {
                    val json = JSONObject(adText)
                    val wIndex = kotlin.runCatching {
                        json.getString("wIndex")
                    }.getOrDefault("")
                    val adType = kotlin.runCatching {
                        json.getString("adType")
                    }.getOrDefault("2")
                    val adOfflineTrend = kotlin.runCatching {
                        json.getString("offlineTrend")
                    }.getOrDefault("1")

                    return AdHelper.showAdVideo(context, adType, wIndex, adOfflineTrend)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    return AdHelper.showAdVideo(context, "2", "")
                }
            }

            override fun errorCatch(errorInfo: String?) {
                if (errorInfo != null) {
                    LogHelper.error("SAL", errorInfo)

                    // The name carries the time to the second, so two errors in the same second
                    // map to one file and saveBytes keeps only the first. resPath ends with "/",
                    // which lets the name be appended directly.
                    val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val logName = "error" + ts.format(Date()) + ".log"
                    val path = GlobalData.resPath + logName
                    val bytes = errorInfo.toByteArray(Charsets.UTF_8)

                    saveBytes(path, bytes, false)
                }
            }

            override fun SAL_Login(sCallback: JSCallback?) {
                Log.d("SALLanviliaGameStart", "调了SAL_Login")
            }

            // The script's user data carries only the platform field.
            override fun SAL_getUserData(): JSONObject {
                val json = JSONObject()

                try {
                    json.put("platform", "ANDROID")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return json
            }

            override fun SAL_callInput(data: JSONObject, callback: JSCallback?) {
            }

            override fun SAL_openMenu(callback: JSCallback?) {
                println("CG Box, open menu!")
            }

            override fun SAL_collect(type: String, jsCallback: JSCallback) {
            }

            override fun SAL_getSign(s: String): String {
                return ""
            }

            override fun SAL_openWebView(URL: String, callback: JSCallback?) {}
            override fun SAL_getGameInfo(): JSONObject {
                return JSONObject()
            }

            override fun SAL_payMoney(type: Int, info: JSONObject, callback: JSCallback?) {}
            override fun SAL_recharge() {
                println("CG Box, recharge!")
            }

            override fun SAL_exit() {
                // Exiting goes through the main scope because it acts on the activity.
                uiScope.launch {
                    AppUtils.exitApp(context, true)
                }
            }

            // messageCallback is stored before the empty check, so even an ignored message
            // replaces it. Empty text or text that AppUtils.jsonToMap cannot turn into a map
            // returns without any reply. Exceptions thrown directly in a branch are caught at the
            // bottom and sent back as {"msg": error text}; exceptions inside the asynchronous
            // callbacks started here run later and are outside this try.
            override fun SAL_sendMessage(message: String, callback: JSCallback?) {
                try {
                    messageCallback = callback

                    if (TextUtils.isEmpty(message)) {
                        return
                    }

                    val jsonObj = AppUtils.jsonToMap(message) ?: return
                    val type = jsonObj["type"]

                    when (type) {
                        "reloadbylanguage" -> {
                            val jsonData = AppUtils.findValueByKey<String>("data", jsonObj)

                            Localizer.language = jsonData ?: ""

                            surfaceView?.stop()

                            val i = Intent(context, MainActivity::class.java)

                            context.startActivity(i)
                            context.finish()
                        }

                        "callPlatformMall" -> {
                            // shopCallback is set, but the shop receives messageCallback; both
                            // hold this same callback here because messageCallback was assigned at
                            // the top.
                            shopCallback = callback

                            ShopActivity.open(context, messageCallback)
                        }

                        "getPlatformInformation" -> {
                            val resp = JSONObject()
                            resp.put("getPlatformInformation", 300)

                            if (callback != null) {
                                callback.callback(resp)
                            }
                        }

                        "getTerminalInformation" -> {
                            val resp = JSONObject()
                            resp.put("getTerminalInformation", 1)

                            if (callback != null) {
                                callback.callback(resp)
                            }
                        }

                        "getDeviceAndUser" -> {
                            // The reply is built up first and sent once userId is known. With a
                            // stored user id it is sent at once; otherwise a random user is
                            // created and logged in, and the id read after login is added. If
                            // creating the random user fails, no reply is ever sent.
                            val result = JSONObject()

                            result.put("result", true)
                            result.put(
                                "newEquipmentId",
                                DeviceIdHolder.getOrCreateDeviceId(context)
                            )
                            result.put(
                                "deviceId",
                                kotlin.runCatching {
                                    // Any failure while reading the analytics id is replaced by a
                                    // fixed text message, so the field is never missing.
                                    UmengAnalytics.tracker.getAnalyticsId(context)
                                }.getOrElse { "友盟设备ID获取失败" }
                            )
                            result.put("appVer", "2.5.20221129")

                            // Declared var because the login callback below reassigns it with the
                            // id stored after login.
                            var userId = AntiAddictionManager.getUserIdCompat(context)

                            if (TextUtils.isEmpty(userId)) {
                                val imei = DeviceIdHolder.getOrCreateDeviceId(context)

                                // Create a random user first, then log in with its credentials
                                NetRequestManager.getLaunchRandomUser(
                                    context,
                                    imei
                                ) { success ->
                                    if (success) {
                                        val userName = AntiAddictionManager.getUserName(context)
                                        val password = AntiAddictionManager.getPassword(context)

                                        NetRequestManager.launchLogin(
                                            context,
                                            userName,
                                            password
                                        ) {
                                            userId = AntiAddictionManager.getUserIdCompat(context)
                                            result.put("userId", userId)

                                            if (callback != null) {
                                                callback.callback(result)
                                            }
                                        }
                                    }
                                }
                            } else {
                                result.put("userId", userId)

                                if (callback != null) {
                                    callback.callback(result)
                                }
                            }
                        }

                        "callLogin" -> {
                            loginCallback = callback
                            Log.d("SALLanviliaGameStart", "调了callLogin: $message")

                            // The raw message is handed to loadConfig; its result goes through
                            // sendLoginStatus, which replies on loginCallback and starts the age
                            // check when the status is "1".
                            AntiAddictionManager.loadConfig(
                                context,
                                message
                            ) { generalInfo ->
                                sendLoginStatus(generalInfo)
                            }
                        }

                        "callLoginOnlyInterface" -> {
                            loginCallback = callback
                            Log.d("SALLanviliaGameStart", "调了callLoginOnlyInterface: $message")
                            AntiAddictionManager.autoLogin(
                                context,
                                message
                            ) { generalInfo ->
                                Log.d("DiffOfLogin", "登录结果回来了")
                                // A null login result is reported as "0".
                                sendLoginStatus(generalInfo ?: "0")
                            }
                        }

                        "callOpenUserAgreement" -> {
                            agreementCallback = callback

                            // The cast passes null when the host is not MainActivity. The page
                            // result comes back through onActivityResult with
                            // agreementRequestCode, which answers agreementCallback.
                            WebActivity.start(
                                context as? MainActivity,
                                agreementRequestCode,
                                "https://terms.example/#/Service",
                                "用户协议"
                            )
                        }

                        "callOpenPrivacyPolicy" -> {
                            privacyCallback = callback

                            // Only the source query value differs between the two URLs, chosen by
                            // AppConfig.IS_CG_GAME; the answer again comes back through
                            // onActivityResult, here with privacyRequestCode.
                            WebActivity.start(
                                context as? MainActivity,
                                privacyRequestCode,
                                if (AppConfig.IS_CG_GAME) {
                                    "https://privacy.example/#/Privacy?source=bj&platform=muxi"
                                } else {
                                    "https://privacy.example/#/Privacy?source=dlb&platform=muxi"
                                },
                                "隐私政策"
                            )
                        }

                        "callRegisterOnlyInterface" -> {
                            // The whole message is parsed into the wrapper, and its wIndex is set
                            // as the anti-addiction source before the random user is requested.
                            val antiAddictionWrapConfig = CgGsonUtil.fromJson(
                                message,
                                AntiAddictionConfigWrapper::class.java
                            ).data

                            CgAntiAddiction.getInstance()
                                .setSourceGindex(antiAddictionWrapConfig.getwIndex())

                            val imei = DeviceIdHolder.getOrCreateDeviceId(context)
                            NetRequestManager.getRandomUser(
                                context,
                                imei
                            ) { success ->
                                val userName = AntiAddictionManager.getUserName(context)
                                // The name and password are read after the request and sent
                                // whatever success was, so a failed request still replies with
                                // whatever values are stored.
                                val password = AntiAddictionManager.getPassword(context)

                                val resp = JSONObject()

                                resp.put("status", success)
                                resp.put("userName", userName)
                                resp.put("password", password)

                                if (callback != null) {
                                    callback.callback(resp)
                                }
                            }
                        }

                        "googleBuryingPoint" -> {
                            // A missing point_code becomes "", and point_params may be null; the
                            // script always gets an empty object back.
                            val pointCode = AppUtils.findValueByKey(
                                "point_code",
                                jsonObj
                            ) as String? ?: ""
                            val pointParams = AppUtils.findValueByKey(
                                "point_params",
                                jsonObj
                            ) as HashMap<String, Any>?

                            PlaceholderHelper.recordEvent(context, pointCode, pointParams)

                            val resp = JSONObject()

                            if (callback != null) {
                                callback.callback(resp)
                            }
                        }

                        "achievementUnlocked" -> {
                            // runCatching swallows any failure here, such as a failed cast, and
                            // then no reply is sent. A missing id reaches setLockState as the text
                            // "null" through toString.
                            runCatching {
                                val lockId = AppUtils.findValueByKey(
                                    "achievement",
                                    jsonObj
                                ) as String?

                                PlaceholderHelper.setLockState(lockId.toString())

                                val resp = JSONObject()

                                if (callback != null) {
                                    callback.callback(resp)
                                }
                            }
                        }

                        "getPriceByGoodsID" -> {
                            // The reply is sent through the priceCallback field when the SKU list
                            // arrives, so if another price request comes first, both answers go to
                            // the newer callback.
                            priceCallback = callback

                            val goodId = AppUtils.findValueByKey("goodId", jsonObj) as String?

                            PayManager.loadSkuDetails(context) {
                                // An empty or null SKU list shows a toast and answers price "-1".
                                if (it == null || it.isEmpty()) {
                                    Toast.makeText(
                                        context,
                                        Localizer.getString("KEY_OF_GOOD_LIST_NULL"),
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    val resp = JSONObject()
                                    resp.put("price", "-1")

                                    if (priceCallback != null) {
                                        priceCallback!!.callback(resp)
                                    }

                                    return@loadSkuDetails
                                }

                                // When no SKU has the requested goodId the lambda returns with no
                                // reply, so the script's callback is never called.
                                val findSkuDetail = it.find { skuDetail ->
                                    skuDetail.getSkuId() == goodId
                                } ?: return@loadSkuDetails

                                val priceResp = JSONObject()
                                priceResp.put("price", findSkuDetail.getPrice())

                                if (priceCallback != null) {
                                    priceCallback!!.callback(priceResp)
                                }
                            }
                        }

                        "buyGoodsFromGoogle" -> {
                            // The purchase listener is set before the SKUs load, so it is in place
                            // before purchase starts. An empty list or unknown goodId ends without
                            // a purchase and without a reply.
                            buyCallback = callback

                            val goodId = AppUtils.findValueByKey("goodId", jsonObj) as String?

                            PayManager.setPayCallback { report, toast ->
                                try {
                                    // The toast and reply are moved onto the UI thread; the state
                                    // is "1" when report is true, else "0".
                                    context.runOnUiThread {
                                        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()

                                        val payResp = JSONObject()
                                        payResp.put("state", if (report) "1" else "0")

                                        if (buyCallback != null) {
                                            buyCallback!!.callback(payResp)
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            PayManager.loadSkuDetails(context) {
                                if (it == null || it.isEmpty()) {
                                    return@loadSkuDetails
                                }

                                val findSkuDetail = it.find { skuDetail ->
                                    skuDetail.getSkuId() == goodId
                                } ?: return@loadSkuDetails

                                PayManager.purchase(context, findSkuDetail)
                            }
                        }

                        "callJumpUrl" -> {
                            // A non-empty url is opened with ACTION_VIEW. Without a url, only the
                            // one fixed target value opens a fixed page and any other target does
                            // nothing. The return leaves SAL_sendMessage, and no reply is sent in
                            // either case.
                            val url = AppUtils.findValueByKey("url", jsonObj) as String?

                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW

                            if (url.isNullOrEmpty()) {
                                val target = AppUtils.findValueByKey("target", jsonObj) as String?

                                if (target == "facebook") {
                                    intent.data = Uri.parse("https://www.facebook.com/ExampleGamePage/")
                                    context.startActivity(intent)
                                }

                                return
                            }

                            intent.data = Uri.parse(url)
                            context.startActivity(intent)
                        }

                        "language" -> {
                            Log.d("", "")

                            // Unlike "reloadbylanguage" this only records the language; nothing
                            // restarts and no reply is sent.
                            val jsonData = AppUtils.findValueByKey<String>("data", jsonObj)

                            Localizer.language = jsonData ?: ""
                        }

                        "getLanguage" -> {
                            // Matches Locale.toString() text. For example "zh_TW_#Hant" gives
                            // "zh-TW", "zh_CN" gives "zh-CN", and "ko_KR" gives "ko". Only a bare
                            // "en" equals Locale.ENGLISH, so "en_US" falls to the final else,
                            // which gives the same "zh-EN" as any other locale.
                            val language = Locale.getDefault().toString()

                            val languageName = if (
                                    language == "zh_CN_#Hans"
                                    || language == Locale.SIMPLIFIED_CHINESE.toString()
                            ) {
                                "zh-CN"
                            } else if (
                                    language == "zh_HK_#Hant"
                                    || language == "zh_TW_#Hant"
                                    || language == "zh_HK"
                                    || language == Locale.TRADITIONAL_CHINESE.toString()
                            ) {
                                "zh-TW"
                            } else if (language == Locale.ENGLISH.toString()) {
                                "zh-EN"
                            } else if (
                                    language == Locale.KOREA.toString()
                                    || language == Locale.KOREAN.toString()
                            ) {
                                "ko"
                            } else {
                                "zh-EN"
                            }

                            Log.d("getLanguage", "当前语言: $languageName")

                            val resp = JSONObject()

                            resp.put("localLanguage", languageName)

                            if (callback != null) {
                                callback.callback(resp)
                            }
                        }

                        "sendSalLog" -> {
                            // Only non-empty detailLog text is appended for upload; the script
                            // gets no reply.
                            val salLogMsg = AppUtils.findValueByKey("detailLog", jsonObj) as String?
                            Log.d("sendMessage", "salLogMsg: $salLogMsg")
                            if (!salLogMsg.isNullOrEmpty()) {
                                LogUploadUtil.appendLog(context, salLogMsg)
                            }
                        }

                        else -> {
                            // The reply is {"msg": "success"} when parseMessage handled the
                            // message, else its failure word.
                            val parseMessage = parseMessage(message)
                            val resp = HashMap<String, Any?>()

                            resp["msg"] = parseMessage

                            val objectResp = JSONObject(resp)

                            if (callback != null) {
                                callback.callback(objectResp)
                            }
                        }
                    }
                } catch (error: Exception) {
                    if (callback != null) {
                        callback.callback(
                            JSONObject().put("msg", error.toString())
                        )
                    }
                }
            }
        })
    }

    /**
     * Runs from the surface's ready callback. The order matters: the interaction object is
     * registered first, then main.js runs, then the start expression, which calls a function the
     * script is expected to define. The two recorded events bracket this loading.
     */
    private fun startGame() {
        PlaceholderHelper.recordEvent(context, "act_login_loading", null)

        setupInteraction()

        // readAssetText returns an empty string on failure, so the engine then runs an empty
        // script.
        val mainJS = readAssetText("js/main.js")

        surfaceView!!.executeJS(mainJS)

        val startCode = if (AppConfig.IS_CG_GAME) {
            val scaleRate = 1f

            // With scaleRate 1 this is just the smaller screen side; for a 1080 by 2340 screen
            // both game width and height become 1080.
            val minScale = min(
                    ScreenUtils.getScreenWidth(context) / scaleRate,
                    ScreenUtils.getScreenHeight(context) / scaleRate
            ) * scaleRate

            val gameWidth = minScale.toInt()
            val gameHeight = minScale.toInt()

            Log.d("SAL_LOG", "$gameWidth / $gameHeight")

            CgAntiAddiction.getInstance()
                    .setGameWidth(gameWidth)
                    .setGameHeight(gameHeight)

            // The canvas size is passed as 0 by 0 while the anti-addiction kit gets the square
            // size computed above.
            val engineInfo = buildEngineInfo(0, 0)

            "startEngine($engineInfo, null, '')"
        } else {
            "startRun(${GlobalData.screenWidth}, ${GlobalData.screenHeight})"
        }

        // The non-CG branch uses GlobalData's screen size, not this class's constructor values.
        Log.d("SAL_LOG", startCode)

        surfaceView!!.executeJS(startCode)

        PlaceholderHelper.recordEvent(context, "act_login_succeed", null)
    }

    /**
     * Builds JavaScript object literal text (bare keys, single-quoted strings), not strict JSON,
     * which is pasted directly into the startEngine call; width 0 gives "canvasWidth: 0,".
     */
    private fun buildEngineInfo(width: Int, height: Int): String {
        return StringBuffer()
                .append("{")
                .append("index: '803531',")
                .append("q: '32',")
                .append("aGuid: '',")
                .append("aVer: 34,")
                .append("canvasWidth: $width,")
                .append("canvasHeight: $height,")
                .append("clientVersion: '2.5.20221129',")
                .append("clientType: 3,")
                .append("testPath: false")
                .append("}").toString()
    }

    /**
     * Lines are joined with "\n", so the result always ends with a newline and any "\r\n" endings
     * become "\n". Any failure to open or read the asset is printed and yields "".
     */
    private fun readAssetText(name: String): String {
        var content = ""
        try {
            val reader = InputStreamReader(context.resources.assets.open(name))
            val bufferReader = BufferedReader(reader)
            val sb = StringBuffer()
            var str = bufferReader.readLine()

            while (str != null) {
                sb.append(str).append("\n")
                str = bufferReader.readLine()
            }

            bufferReader.close()
            reader.close()

            content = sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return content
    }

    /**
     * Forwards the host activity's lifecycle to the GL surface; a no-op until start has built the
     * surface.
     */
    fun onPause() {
        LogHelper.debug("SALLanviliaGameStart", "onPause")
        surfaceView?.onPause()
    }

    fun onResume() {
        LogHelper.debug("SALLanviliaGameStart", "onResume")
        surfaceView?.onResume()
    }

    /**
     * The anti-addiction callback is set first: continuePlay reports status "1" through
     * sendLoginStatus and records a start-game event, while exit closes the app.
     */
    fun start() {
        CgAntiAddiction.getInstance().setCallback(object : AntiAddictionCheckCallback {
            override fun continuePlay() {
                sendLoginStatus("1")

                UmengAnalytics.tracker.trackEvent(
                        context,
                        "game_progress_event",
                        hashMapOf<String, Any>(
                                "type" to "2",
                                "progress_name" to "start_game_event"
                        )
                )
            }

            override fun exit() {
                AppUtils.exitApp(context, true)
            }
        })

        // A square screen counts as not horizontal, so it gets portrait.
        val isHorizontal = screenWidth > screenHeight

        context.requestedOrientation = if (isHorizontal) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        val obbPath = context.obbDir.absolutePath

        // The trailing "/" matters because errorCatch appends a file name straight onto resPath.
        GlobalData.resPath = "$obbPath/"
        GlobalData.savePath = "$obbPath/res/SaveLoad_1/"
        GlobalData.enableTouchSequence = true
        GlobalData.commonFromAssets = true

        if (!AppConfig.IS_CG_GAME) {
            // The save thread is turned on only for non-CG builds.
            GlobalData.enableSaveThread = true
        }

        // Folders are created and old saves copied before the surface exists, because the UI
        // coroutine that builds the surface is launched only after this work finishes.
        ioScope.launch {
            FileHelper.makeDirs(GlobalData.resPath)
            FileHelper.makeDirs(GlobalData.commonResPath)
            FileHelper.makeDirs(GlobalData.savePath)

            // This folder comes from StoragePaths and is separate from GlobalData.savePath. Each
            // file starting "save_" or "auto_save_" without the "_en" ending is copied: "save_1"
            // gets "save_1_en", "save_1_en" is skipped, and other names are ignored.
            val saveDirPath = StoragePaths.getStorageDir(context) + "/SaveLoad_1/"
            val saveDir = File(saveDirPath)

            // Save files without the "_en" suffix get an "_en" counterpart
            if (saveDir.exists()) {
                val list = saveDir.list()

                list.forEach {
                    val path = saveDirPath + it

                    if (it.startsWith("save_") || it.startsWith("auto_save_")) {
                        if (!it.endsWith("_en")) {
                            FileHelper.copyFile(path, path + "_en")
                        }
                    }
                }
            }

            uiScope.launch {
                try {
                    // The lambda runs when the surface is ready; the file map is initialised
                    // before startGame so the scripts can load their files.
                    surfaceView = MySurfaceView(context) {
                        FileUtil.getInstance().initMap()

                        startGame()
                    }

                    surfaceView!!.run {
                        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                        isFocusable = true
                        this.requestFocus()
                    }

                    // Adding the surface to the container is what puts the game on screen.
                    container?.addView(surfaceView)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    LogHelper.error("SALLanviliaGameStart", ex.message!!)
                }
            }
        }
    }

    /**
     * Called from the anti-addiction continuePlay and from both login branches. The status goes to
     * the latest loginCallback, if any, and status "1" also starts the age check.
     */
    fun sendLoginStatus(status: String) {
        val jsonObject = JSONObject()

        jsonObject.put("status", status)

        if (loginCallback != null) {
            loginCallback!!.callback(jsonObject)
        }

        if (status == "1") {
            AntiAddictionManager.checkAgeGate(context)
        }
    }

    /**
     * resultCode and data are ignored, so the script gets an empty object however the page was
     * closed; other request codes are not answered.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == agreementRequestCode) {
            agreementCallback?.callback(JSONObject())
        } else if (requestCode == privacyRequestCode) {
            privacyCallback?.callback(JSONObject())
        }
    }
}
