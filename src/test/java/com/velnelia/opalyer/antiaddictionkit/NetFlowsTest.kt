package com.velnelia.opalyer.antiaddictionkit

import android.widget.EditText
import android.widget.TextView
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetFlowsTest : KitTestBase() {
    /**
     * Collects each callback's Boolean in order of arrival.
     */
    private val answers = mutableListOf<Boolean>()

    @Test
    fun minorOutsidePlayHoursMustExit() {
        backend.addUser("minor001", "abc12345", "20150101")
        NetRequestManager.login(activity, "minor001", "abc12345") { answers += it }
        val limit = awaitShown<PlayLimitTipDialog>()
        val button = limit.findViewById<TextView>(R.id.positive)
        assertEquals("退出游戏", button.text)
        click(button)
        // Exit goes through the kit's exit callback, and continuePlay is not called for this
        // minor.
        assertEquals(1, exited)
        assertEquals(0, played)
        assertEquals(10, SharePreferenceUtil.getUserInfo(activity)!!.age)
        waitFor { backend.reports.any { it["event"].asString == "login_success" } }
    }

    @Test
    fun unknownAgeAsksRealNameThenGoesOn() {
        backend.addUser("noname01", "abc12345", "")
        NetRequestManager.login(activity, "noname01", "abc12345") { answers += it }
        val dialog = awaitShown<RealNameTipDialog>()
        val name = dialog.findViewById<EditText>(R.id.edit_id1)
        val idCard = dialog.findViewById<EditText>(R.id.edit_id2)
        name.setText("张三")
        // A 17-digit ID number is turned down with an error toast and the dialog stays; the
        // 18-digit one below passes.
        idCard.setText("11010120000101123")
        click(dialog.findViewById(R.id.positive))
        waitFor { ShadowToast.getTextOfLatestToast() == "姓名或身份证号有误" }
        assertTrue(dialog.isShowing)

        // Waits out the click guard before the second submit.
        idle(1000)
        idCard.setText("110101200001011234")
        click(dialog.findViewById(R.id.positive))
        waitFor { played == 1 }
        assertTrue(!dialog.isShowing)
        assertEquals(25, SharePreferenceUtil.getUserInfo(activity)!!.age)
    }

    @Test
    fun launchLoginStoresUserAndRandomUserAnswersAtOnce() {
        backend.addUser("adult002", "abc12345", "19900101")
        // A wrong password answers false; the right one answers true and caches the name, the
        // password and age 35.
        NetRequestManager.launchLogin(activity, "adult002", "wrong999") { answers += it }
        waitFor { answers.size == 1 }
        NetRequestManager.launchLogin(activity, "adult002", "abc12345") { answers += it }
        waitFor { answers.size == 2 }
        assertEquals(listOf(false, true), answers)
        val user = SharePreferenceUtil.getUserInfo(activity)!!
        assertEquals("adult002", user.loginName)
        assertEquals("abc12345", user.loginPassword)
        assertEquals(35, user.age)

        // With a user already cached, getRandomUser answers true before it returns, with no wait,
        // and keeps the cached user; a login_page report with that uid follows.
        NetRequestManager.getRandomUser(activity, "", { answers += it })
        assertEquals(listOf(false, true, true), answers)
        assertEquals("adult002", SharePreferenceUtil.getUserInfo(activity)!!.loginName)
        waitFor { backend.reports.any { it["event"].asString == "login_page" && it["uid"].asString == user.uid.toString() } }
    }
}
