/*
 * Checks Localizer.getString against its language tables: each known code picks its own text, an
 * unknown code such as "fr" gets the zh-CN text, and a missing key yields "".
 */
package com.lanvilia.alone.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class LocalizerTest {
    @After
    fun reset() {
        // Localizer.language is global, so it is restored after each test.
        Localizer.language = "zh-CN"
    }

    @Test
    fun eachCodePicksItsTableAndUnknownCodesFallBack() {
        val expected = mapOf("zh-CN" to "失败", "zh-TW" to "失敗", "ko" to "실패", "fr" to "失败")
        for ((code, text) in expected) {
            Localizer.language = code
            assertEquals(code, text, Localizer.getString("KEY_OF_FAIL"))
        }
        Localizer.language = "zh-EN"
        assertEquals("Failed", Localizer.getString("KEY_OF_FAIL"))
        assertEquals("", Localizer.getString("NO_SUCH_KEY"))
    }
}
