/*
 * Drives the kit's V2 login dialog from start(). It covers the prefilled random account, the
 * checks made before any request (privacy agreement, password format), the server's answer to a
 * wrong password, and an adult logging in with a default password. That login passes an upgrade
 * tip and a password dialog before continuePlay. Other tests cover fetching an account when the
 * field is empty, the privacy link and the double-back exit.
 */
package com.velnelia.opalyer.antiaddictionkit

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2PasswordDialog
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2UpgradePasswordDialog
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class V2LoginFlowTest : KitTestBase() {

    /**
     * awaitShown takes V2LoginDialog from the return type.
     */
    private fun startLogin(): V2LoginDialog {
        CgAntiAddiction.getInstance().start()
        return awaitShown()
    }

    @Test
    fun initStartAndLogin() {
        // init in KitTestBase has already started LongRunningService.
        assertEquals(LongRunningService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        val dialog = startLogin()
        val id = dialog.view.findViewById<TextView>(R.id.edit_id)
        val pwd = dialog.view.findViewById<TextView>(R.id.edit_password)
        val login = dialog.view.findViewById<ImageView>(R.id.tv_login)
        // a random account of the stand-in, its password marked as the default one
        waitFor { id.text.isNotEmpty() }
        assertTrue(id.text.toString(), id.text.matches(Regex("mx\\d{8}")))
        assertTrue(pwd.text.endsWith("(默认密码之后可改)"))
        assertTrue(login.isEnabled)

        click(login)
        assertEquals("请阅读并同意隐私政策", ShadowToast.getTextOfLatestToast())
        dialog.view.findViewById<CheckBox>(R.id.checkbox).isChecked = true

        // Each retry first lets 3100 ms of looper time pass, so the click guard accepts the tap.
        idle(3100)
        // A leading '-' breaks the first-character rule, so the dialog rejects it with a toast and
        // sends no request.
        pwd.text = "-bad"
        click(login)
        assertEquals("请输入4-16位密码，首位必须为字母或数字", ShadowToast.getTextOfLatestToast())

        idle(3100)
        pwd.text = "wrong123"
        click(login)
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertTrue(dialog.isShowing)

        // an adult, real-name account with its default password: upgrade tip, then the password dialog
        backend.addUser("adult001", "abc12345", "19900101")
        idle(3100)
        id.text = "adult001"
        // The suffix the dialog shows is typed along with the password, and the login with
        // abc12345 still succeeds.
        pwd.text = "abc12345(默认密码之后可改)"
        click(login)
        val pwdDialog = awaitShown<V2PasswordDialog>()
        assertFalse(dialog.isShowing)
        assertTrue(shown<V2UpgradePasswordDialog>() != null)
        assertTrue(pwdDialog.findViewById<TextView>(R.id.message).text.contains("abc12345"))
        assertEquals(0, played)
        // continuePlay runs only once the password dialog is confirmed.
        click(pwdDialog.findViewById(R.id.positive))
        assertEquals(1, played)
        // Requires realNameStatus to equal 1 and a non-empty authToken after login.
        assertEquals(0, CgAntiAddiction.getInstance().realNameStatus.minus(1))
        assertTrue(CgAntiAddiction.getInstance().authToken.isNotEmpty())
    }

    @Test
    fun emptyAccountFetchesOneAndLogsIn() {
        val dialog = startLogin()
        val id = dialog.view.findViewById<TextView>(R.id.edit_id)
        waitFor { id.text.isNotEmpty() }
        // With the account field cleared, the login first fetches an account and then logs in with
        // it.
        id.text = ""
        dialog.view.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        click(dialog.view.findViewById(R.id.tv_login))
        awaitShown<V2PasswordDialog>() // the fetched account logs in at once
    }

    @Test
    fun linksAndDoubleBack() {
        val dialog = startLogin()
        val secret = dialog.view.findViewById<TextView>(R.id.tv_secret)
        (secret.text as Spanned).getSpans(0, secret.text.length, ClickableSpan::class.java)[0].onClick(secret)
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(PortraitWebViewActivity::class.java.name, page.component!!.className)
        val web = Robolectric.buildActivity(PortraitWebViewActivity::class.java, page).setup().get()
        assertEquals("隐私政策", web.findViewById<TextView>(com.lanvilia.alone.R.id.tv_webview_title).text)

        // Back is sent as a bare ACTION_UP; the first press only shows a toast.
        val back = { dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
        back()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        // After 2500 ms the earlier press no longer counts, so this press does not exit; the next
        // one, 1000 ms later, does.
        idle(2500)
        back()
        assertEquals(0, exited)
        idle(1000)
        back()
        assertEquals(1, exited)
    }
}
