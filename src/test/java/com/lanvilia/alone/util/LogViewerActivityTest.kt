/*
 * Launches LogViewerActivity and reads its log text view, checking that a log_summary extra
 * replaces the layout's text while a missing or empty extra leaves the layout's text in place.
 */
package com.lanvilia.alone.util

import android.content.Intent
import com.google.android.material.textview.MaterialTextView
import com.lanvilia.alone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogViewerActivityTest {
    /**
     * Adds the extra only when summary is non-null, runs the activity through setup, and returns
     * what R.id.text_log shows.
     */
    private fun shownText(summary: String?): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), LogViewerActivity::class.java)
        if (summary != null) intent.putExtra("log_summary", summary)
        val activity = Robolectric.buildActivity(LogViewerActivity::class.java, intent).setup().get()
        return activity.findViewById<MaterialTextView>(R.id.text_log).text.toString()
    }

    @Test
    fun showsTheSummaryAndKeepsTheLayoutTextWithoutOne() {
        assertEquals("line 1\nline 2", shownText("line 1\nline 2"))
        val layoutText = shownText(null)
        // An empty summary must behave like no summary at all.
        assertEquals(layoutText, shownText(""))
        assertTrue(layoutText.isNotEmpty())
    }
}
