/*
 * Tests DateUtil against GameBackend's clock and calendar. serverAt moves the server's time and
 * has DateUtil fetch the day's status. It then waits until DateUtil.timeVerify matches the gap
 * between the device clock and the server's. canPlay is then checked at several GMT+8 days and
 * hours, and getAge against the server's date.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import com.velnelia.opalyer.antiaddictionkit.awaitUi
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.GameBackend
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DateUtilTest {
    companion object {
        lateinit var backend: GameBackend

        @BeforeClass @JvmStatic fun up() { backend = GameBackend.start() }
        @AfterClass @JvmStatic fun down() = GameBackend.stop()
    }

    /** Puts the server's clock at the given GMT+8 time and lets DateUtil fetch the day's status. */
    private fun serverAt(time: String) {
        // "2026-10-01T20:30:00" becomes that instant at +08:00, the offset GameBackend uses to
        // find its today.
        val ms = OffsetDateTime.parse("$time+08:00").toInstant().toEpochMilli()
        backend.setTime(ms)
        DateUtil.getServiceDate()
        // After setTime(ms), timeVerify should be about now minus ms; the 3000 ms tolerance allows
        // for the request's delay.
        awaitUi { abs(DateUtil.timeVerify - (System.currentTimeMillis() - ms)) < 3000 }
    }

    @Test
    fun canPlayFollowsTheServersDayAndHour() {
        // Oct 1 becomes a holiday and Oct 10 a working weekend day; any day not marked answers
        // status 0.
        backend.markDay(LocalDate.parse("2026-10-01"), 1)
        backend.markDay(LocalDate.parse("2026-10-10"), 2)
        serverAt("2026-10-01T20:30:00")
        assertTrue(DateUtil.canPlay())
        // The same holiday at 21:00 is expected to be closed, while 20:30 is open.
        serverAt("2026-10-01T21:00:00")
        assertEquals(false, DateUtil.canPlay())
        serverAt("2026-10-10T20:30:00") // a Saturday that is a working day
        assertEquals(false, DateUtil.canPlay())
        serverAt("2026-10-13T20:30:00") // a Tuesday
        assertEquals(false, DateUtil.canPlay())
    }

    @Test
    fun getAgeCountsFromTheServersDate() {
        serverAt("2026-10-01T12:00:00")
        val day = SimpleDateFormat("yyyyMMdd")
        // Born 2008-10-02, the user is one day short of 18 on 2026-10-01, so 17; born 2008-10-01
        // gives 18; a birthday after the server's date gives -1.
        assertEquals(17, DateUtil.getAge(day.parse("20081002")!!))
        assertEquals(18, DateUtil.getAge(day.parse("20081001")!!))
        assertEquals(-1, DateUtil.getAge(day.parse("20261002")!!))
    }
}
