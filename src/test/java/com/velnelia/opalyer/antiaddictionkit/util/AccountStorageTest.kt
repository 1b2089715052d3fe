/*
 * Tests the stored login user. SharePreferenceUtil keeps it as JSON, and the tests expect
 * updateUserInfo to copy it in the background to a shared config file and to the provider's row.
 * They also expect getUserInfo to read that file when no user is stored. CgAntiAddiction's id,
 * name and password getters are checked against the same stored user. Every test starts with no
 * config file and no stored user, since the tests share both.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.os.Environment
import org.robolectric.RuntimeEnvironment
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.awaitUi
import com.velnelia.opalyer.antiaddictionkit.data.MySQLiteHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountStorageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val config = File(Environment.getExternalStorageDirectory(), "Music/CgAccountConfig.mp3")

    @Before
    fun noStoredUser() {
        // mkdirs first, so that the tests can write the file later; delete removes any file an
        // earlier test left.
        config.parentFile!!.mkdirs()
        config.delete()
        // After this, getUserInfo gives null, as the second test asserts before it writes the
        // file.
        SharePreferenceUtil.updateUserInfo(context, "")
    }

    private fun ids() = CgAntiAddiction.getInstance().let {
        listOf(it.getUserId(context), it.getUserName(context), it.getPwd(context))
    }

    @Test
    fun updateUserInfoThenGetUserInfo() {
        SharePreferenceUtil.updateUserInfo(context,
            """{"uid":1024,"age":19,"loginName":"mx123","loginPassword":"pw1234","uuid":"u-1","time":5}""")
        val user = SharePreferenceUtil.getUserInfo(context)!!
        assertEquals(listOf(1024, 19, "mx123", "pw1234"), listOf(user.uid, user.age, user.loginName, user.loginPassword))
        // in the background the user also goes to the shared config file, then to the provider's row
        val stored = { MySQLiteHelper.getUserResult(MySQLiteHelper.getInstance(context).getUserCursor()) }
        awaitUi { stored()?.loginName == "mx123" } // the row outlives other tests: wait for this one
        val row = stored()!!
        // uuid and time come only from the JSON above, so matching them shows the row holds this
        // user and not an older one; time is read back as a Long.
        assertEquals(listOf(1024, 19, "mx123", "pw1234", "u-1", 5L),
            listOf(row.uid, row.age, row.loginName, row.loginPassword, row.uuid, row.time))
        assertEquals("mx123", CgGsonUtil.fromJson(config.readText().trim(), com.velnelia.opalyer.antiaddictionkit.bean.LoginResult::class.java).loginName)
    }

    @Test
    fun withNoStoredUserTheSharedConfigFileIsRead() {
        assertNull(SharePreferenceUtil.getUserInfo(context))
        // The trailing spaces pad the file, and the name must still parse out of it.
        config.writeText("""{"uid":77,"age":20,"loginName":"other","loginPassword":"pw9999"}""" + " ".repeat(200))
        assertEquals("other", SharePreferenceUtil.getUserInfo(context)!!.loginName)
        assertFalse(ShadowLog.getLogs().any { "pw9999" in it.msg }) // the password stays out of the log
    }

    @Test
    fun userIdNameAndPasswordOfCgAntiAddiction() {
        // With no user stored, all three getters give empty strings.
        assertEquals(listOf("", "", ""), ids())
        SharePreferenceUtil.updateUserInfo(context, """{"uid":0,"loginName":"mx0","loginPassword":"pw0000"}""")
        // A uid of 0 gives an empty id, while name and password still come through.
        assertEquals(listOf("", "mx0", "pw0000"), ids())
        SharePreferenceUtil.updateUserInfo(context, """{"uid":1024,"loginName":"mx1","loginPassword":"pw1111"}""")
        // A positive uid is returned as its decimal string.
        assertEquals(listOf("1024", "mx1", "pw1111"), ids())
    }
}
