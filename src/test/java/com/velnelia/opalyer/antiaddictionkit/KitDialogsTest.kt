/*
 * Checks the kit's dialogs against their show rules. Each of five tip dialogs shows one instance
 * of its class at a time until it is dismissed. The age tip holds back the login dialog.
 * ProgressBarDialog stays up until every showProgress is matched by a dismissProgress.
 */
package com.velnelia.opalyer.antiaddictionkit

import android.app.Dialog
import android.widget.TextView
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog
import com.velnelia.opalyer.antiaddictionkit.dialog.UserProtolTipDialog
import com.velnelia.opalyer.antiaddictionkit.v2.account.V2LoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KitDialogsTest : KitTestBase() {

    @Test
    fun oneAtATimeDialogs() {
        val builders = listOf<() -> Dialog>(
            { AgeLimitTipDialog(activity).build() }, { PlayLimitTipDialog(activity).build() },
            { SecretTipDialog(activity).build() }, { UserProtolTipDialog(activity).build() },
            { RealNameTipDialog(activity, false).build() })
        for (build in builders) {
            val first = build()
            first.show()
            // A second instance of the same class is shown while the first is up; only one of that
            // class may count as shown.
            build().show()
            idle(0)
            assertEquals(1, ShadowDialog.getShownDialogs().count { it.javaClass == first.javaClass })
            first.dismiss()
            idle(0)
            // After dismissal a fresh instance shows; it is left showing, which is how the age tip
            // is found after the loop.
            val again = build()
            again.show()
            assertTrue(again.isShowing)
        }
        // the age tip: fixed title, the built-in text unless one is configured; the login waits for it
        val tip = shown<AgeLimitTipDialog>()!!
        assertEquals("适龄提示", tip.findViewById<TextView>(R.id.title).text)
        assertTrue(tip.findViewById<TextView>(R.id.message).text.startsWith("1.本游戏"))
        // start() with the tip still up must not bring up V2LoginDialog within 100 ms.
        CgAntiAddiction.getInstance().start()
        idle(100)
        assertNull(shown<V2LoginDialog>())
        click(tip.findViewById(R.id.positive))
        assertFalse(tip.isShowing)
        // A configured text replaces the built-in one in dialogs built afterwards; it is reset to
        // null so later tests see the built-in text.
        CgAntiAddiction.getInstance().setAgeLimitTxt("仅限成年人")
        val own = AgeLimitTipDialog(activity).build()
        own.show()
        assertEquals("仅限成年人", own.findViewById<TextView>(R.id.message).text)
        CgAntiAddiction.getInstance().setAgeLimitTxt(null)
    }

    @Test
    fun progressClosesWhenEveryShowIsMatched() {
        val progress = ProgressBarDialog(activity)
        progress.showProgress()
        progress.showProgress()
        idle(0)
        assertTrue(progress.isShowing)
        // Two shows and one dismiss leave one show unmatched, so the dialog stays up.
        progress.dismissProgress()
        idle(0)
        assertTrue(progress.isShowing)
        progress.dismissProgress()
        idle(0)
        assertFalse(progress.isShowing)
    }
}
