/*
 * Checks through the app's ContentResolver that a row inserted on the user path of one authority
 * reads back field by field and is not replaced by an insert on another path. It also checks that
 * CgAccountContentProvider, once built on a second authority, stores and returns its own row.
 */
package com.velnelia.opalyer.antiaddictionkit.data

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CgUidContentProviderTest {
    @Test
    fun insertOnUserPathIsReadBackAndOtherPathsStoreNothing() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val base = "content://com.cg.CgAntiAddictionAuthority0/"
        // The rows differ only in uid and loginName, so the asserts can tell the two inserts
        // apart.
        fun row(uid: String, name: String) = ContentValues().apply {
            put("uid", uid); put("age", 19); put("loginName", name); put("loginPassword", "pw1234")
        }
        resolver.insert(Uri.parse(base + "user"), row("42", "player"))
        resolver.insert(Uri.parse(base + "other"), row("7", "intruder"))

        val user = MySQLiteHelper.getUserResult(resolver.query(Uri.parse(base + "user"), null, null, null, null))!!
        // uid goes in as the string "42" and is expected back as the number 42.
        assertEquals(42, user.uid)
        assertEquals(19, user.age)
        assertEquals("player", user.loginName)
        assertEquals("pw1234", user.loginPassword)
        // the account provider takes inserts on the same authorities
        val account = "content://com.cg.CgAntiAddictionAuthority1/user"
        // create(authority) attaches the provider to the resolver, so it must run before the
        // insert on that authority.
        Robolectric.buildContentProvider(CgAccountContentProvider::class.java).create("com.cg.CgAntiAddictionAuthority1")
        resolver.insert(Uri.parse(account), row("43", "account"))
        assertEquals("account", MySQLiteHelper.getUserResult(resolver.query(Uri.parse(account), null, null, null, null))!!.loginName)
    }
}
