/*
 * Drives AntiAddictionHadLoginActivity for a cached adult user. The entry button follows the
 * agreement checkbox, and the switch link opens the landscape or portrait login screen according
 * to the kit's orientation. Entering calls continuePlay once and closes both screens and the login
 * dialog.
 */
package com.velnelia.opalyer.antiaddictionkit

import android.widget.CheckBox
import android.widget.TextView
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.account.AntiAddictionHadLoginActivity
import com.velnelia.opalyer.antiaddictionkit.account.LandLoginActivity
import com.velnelia.opalyer.antiaddictionkit.account.PortraitLoginActivity
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HadLoginActivityTest : KitTestBase() {

    @Test
    fun entrySwitchAccountAndEnter() {
        // Seeds the kit's user cache, so the screen has a current user to show and the login
        // dialog has a name to prefill.
        SharePreferenceUtil.updateUserInfo(activity, """{"uid":9,"age":30,"birthday":"19941010","loginName":"adult9","loginPassword":"abc12345"}""")
        val screen = Robolectric.buildActivity(AntiAddictionHadLoginActivity::class.java).setup().get()
        val entry = screen.findViewById<TextView>(R.id.tv_entry)
        val box = screen.findViewById<CheckBox>(R.id.checkbox)
        assertSame(screen, CgAntiAddiction.getInstance().activityWeakReference.get()) // the kit's dialogs go on top
        assertEquals("当前用户: adult9", screen.findViewById<TextView>(R.id.tv_current_user).text)
        assertFalse(entry.isEnabled)
        box.isChecked = true
        assertTrue(entry.isEnabled)
        box.isChecked = false
        assertFalse(entry.isEnabled)

        // Orientation 0 leads to LandLoginActivity and 1 leads to PortraitLoginActivity.
        CgAntiAddiction.getInstance().setScreenOrientation(0)
        click(screen.findViewById(R.id.tv_switch))
        assertEquals(LandLoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Lets the click guard's window pass, so the second tap on tv_switch is not swallowed.
        idle(1100)
        CgAntiAddiction.getInstance().setScreenOrientation(1)
        click(screen.findViewById(R.id.tv_switch))
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(PortraitLoginActivity::class.java.name, intent.component!!.className)
        // Robolectric only records the started intent, so it is run by hand; the login dialog it
        // opens is prefilled with the cached loginName.
        val login = Robolectric.buildActivity(PortraitLoginActivity::class.java, intent).setup().get()
        val dialog = awaitShown<V2LoginDialog>()
        assertEquals("adult9", dialog.view.findViewById<TextView>(R.id.edit_id).text.toString())

        // Re-checking the box enables entry again; played counts continuePlay calls through
        // KitTestBase's callback.
        box.isChecked = true
        click(entry)
        assertEquals(1, played)
        assertTrue(screen.isFinishing && login.isFinishing)
        assertFalse(dialog.isShowing)
    }
}
