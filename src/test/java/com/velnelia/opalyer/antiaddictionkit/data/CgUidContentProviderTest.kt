package com.velnelia.opalyer.antiaddictionkit.data

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CgUidContentProviderTest {
    @Test
    fun insertOnUserPathIsReadBackAndOtherPathsStoreNothing() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val row = ContentValues().apply {
            put("uid", "42"); put("age", 19); put("loginName", "player"); put("loginPassword", "pw1234")
        }
        resolver.insert(Uri.parse("content://com.cg.CgAntiAddictionAuthority0/other"), row)
        assertNull(resolver.query(Uri.parse("content://com.cg.CgAntiAddictionAuthority0/user"), null, null, null, null))

        resolver.insert(Uri.parse("content://com.cg.CgAntiAddictionAuthority0/user"), row)
        val user = MySQLiteHelper.getUserResult(
            resolver.query(Uri.parse("content://com.cg.CgAntiAddictionAuthority0/user"), null, null, null, null))!!
        assertEquals(42, user.uid)
        assertEquals(19, user.age)
        assertEquals("player", user.loginName)
        assertEquals("pw1234", user.loginPassword)
    }
}
