/*
 * Exercises HttpUtil's get and post against GameBackend with both callback kinds. NetCallback
 * receives the whole parsed BaseResult or an exception, and BaseCallback the unwrapped data or a
 * code and message. Each helper sends one request and waits until its callback holds an answer or
 * an error. Unknown paths get a 404, and the offline helper switches CgAntiAddiction to an
 * environment whose host must fail to resolve, then switches it back.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.os.Parcel
import com.google.gson.reflect.TypeToken
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.awaitUi
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.bean.HolidayResult
import com.velnelia.opalyer.antiaddictionkit.bean.LoginRandomUserData
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.GameBackend
import java.lang.reflect.Type
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class HttpUtilTest {
    companion object {
        /**
         * Relative path; GameBackend matches the same path with a leading slash.
         */
        private const val USER = "apiuser/v1/independent/user/"

        @BeforeClass @JvmStatic fun up() { GameBackend.start() }
        @AfterClass @JvmStatic fun down() = GameBackend.stop()
    }

    /**
     * Records what a NetCallback receives; started shows that onStart ran.
     */
    private class Net<T> : NetCallback<T> {
        var started = false; var result: T? = null; var error: Exception? = null
        override fun onStart() { started = true }
        override fun onNext(t: T) { result = t }
        override fun onError(e: Exception) { error = e }
    }

    /**
     * fail keeps the code and message as one pair, so a single assert checks both; the code is
     * null for a 404 or a network error.
     */
    private class Base<T> : BaseCallback<T> {
        var data: T? = null; var fail: Pair<String?, String?>? = null
        override fun onSuccess(data: T) { this.data = data }
        override fun onFail(errorCode: String?, errorMessage: String?) { fail = errorCode to errorMessage }
    }

    /**
     * Sends one request with a NetCallback and waits until onNext or onError has stored something.
     */
    private fun <T> net(post: Boolean, path: String, content: String, type: Type) = Net<T>().also {
        if (post) HttpUtil.post(path, content, type, it) else HttpUtil.get(path, content, type, it)
        awaitUi { it.result != null || it.error != null }
    }

    private fun <T> base(post: Boolean, path: String, content: String, type: Type) = Base<T>().also {
        if (post) HttpUtil.post(path, content, type, it) else HttpUtil.get(path, content, type, it)
        awaitUi { it.data != null || it.fail != null }
    }

    /**
     * The finally block calls setEnv("") even when the block throws, so later requests reach the
     * backend again.
     */
    private fun <T> offline(block: () -> T): T {
        CgAntiAddiction.getInstance().setEnv("nowhere")
        try { return block() } finally { CgAntiAddiction.getInstance().setEnv("") }
    }

    /**
     * The anonymous TypeToken subclass keeps the generic argument, so Gson builds
     * BaseResult<HolidayResult> and not a raw BaseResult.
     */
    private val holidayType = object : TypeToken<BaseResult<HolidayResult>>() {}.type
    private val loginType = object : TypeToken<BaseResult<LoginResult>>() {}.type

    @Test
    fun netCallbackGetAndPost() {
        val before = System.currentTimeMillis()
        val holiday = net<BaseResult<HolidayResult>>(false, USER + "getTodayIsHoliday", "", holidayType)
        assertTrue(holiday.started && holiday.result!!.isOk)
        // The backend stamps the answer with its own clock, whose offset is zero in this class, so
        // the stamp must fall between before and the current time.
        assertTrue(holiday.result!!.data.timeStamp in before..System.currentTimeMillis())
        val parcel = Parcel.obtain() // an answer passed on in a Parcel keeps its data
        holiday.result!!.writeToParcel(parcel, 0)
        // Rewinds to the start so that createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0)
        assertEquals(holiday.result!!.data.timeStamp, (BaseResult.CREATOR.createFromParcel(parcel).data as HolidayResult).timeStamp)

        // An unknown name gets the backend's fail(401, …), which still arrives through onNext with
        // isOk false, not through onError.
        val wrong = net<BaseResult<LoginResult>>(true, USER + "login", """{"loginName":"nobody","loginPassword":"x1234"}""", loginType)
        assertEquals(false, wrong.result!!.isOk)
        assertEquals("账号或密码错误", wrong.result!!.errorMsg)

        // An unknown path gets HTTP 404 with an empty body, which reaches onError as an exception
        // that names the status.
        assertEquals("错误响应:404", net<BaseResult<LoginResult>>(true, USER + "nothing", "{}", loginType).error!!.message)
        assertEquals("错误响应:404", net<BaseResult<LoginResult>>(false, USER + "nothing", "", loginType).error!!.message)
        assertTrue(offline { net<BaseResult<HolidayResult>>(false, USER + "getTodayIsHoliday", "", holidayType) }.error is UnknownHostException)
        assertTrue(offline { net<BaseResult<LoginResult>>(true, USER + "login", "{}", loginType) }.error is UnknownHostException)
    }

    @Test
    fun baseCallbackGetAndPost() {
        // Builds the query string; the backend refuses a missing or empty deviceId.
        val query = HttpUtil.formatQueryData(hashMapOf("deviceId" to "123456", "sourcePlatFrom" to "1"))
        val random = base<LoginRandomUserData>(false, USER + "getLoginNameRandomNew", query, LoginRandomUserData::class.java).data!!
        // The backend's random password is 8 lowercase letters and digits, which checkPassword
        // must accept.
        assertTrue(StringUtil.checkPassword(random.loginPassword))
        val noDevice = base<LoginRandomUserData>(false, USER + "getLoginNameRandomNew", "", LoginRandomUserData::class.java)
        // Without deviceId, the backend's fail(400, …) reaches onFail as the code "400" and the
        // message text.
        assertEquals("400" to "设备id为空", noDevice.fail)

        val login = base<LoginResult>(true, USER + "login",
            """{"loginName":"${random.loginName}","loginPassword":"${random.loginPassword}"}""", LoginResult::class.java).data!!
        assertEquals(random.loginName, login.loginName)
        // The backend counts uids up from 10001 and sets a fresh authToken on every login.
        assertTrue(login.uid > 0 && !login.authToken.isNullOrEmpty())
        val wrong = base<LoginResult>(true, USER + "login",
            """{"loginName":"${random.loginName}","loginPassword":"${random.loginPassword}x"}""", LoginResult::class.java)
        // The appended x makes the password wrong.
        assertEquals("401" to "账号或密码错误", wrong.fail)

        // A 404 reaches onFail with no code, only the message.
        assertEquals(null to "错误响应:404", base<LoginResult>(false, USER + "nothing", "", LoginResult::class.java).fail)
        assertEquals(null to "错误响应:404", base<LoginResult>(true, USER + "nothing", "{}", LoginResult::class.java).fail)
        // Offline, onFail gets a null code as well.
        assertEquals(null, offline { base<LoginResult>(false, USER + "findUserAgeByUid", "uid=1", LoginResult::class.java) }.fail!!.first)
        assertEquals(null, offline { base<LoginResult>(true, USER + "login", "{}", LoginResult::class.java) }.fail!!.first)
    }
}
