package com.velnelia.opalyer.antiaddictionkit

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the kit's answers arrive) until done() holds, for at most 10 s. */
fun awaitUi(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    assertTrue("timed out", done())
}
