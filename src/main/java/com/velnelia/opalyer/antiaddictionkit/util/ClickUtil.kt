/*
 * Detects repeated clicks by comparing each call's elapsed-realtime stamp with the one from the
 * previous call.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.os.SystemClock

object ClickUtil {
    private var preTime: Long = 0
    /**
     * 判断当前点击是否多次点击导致事件重复执行
     *
     * @return 是否多次点击
     */
    @JvmStatic
    @JvmOverloads
    fun isMultiClick(intervalMillis: Long = 500): Boolean {
        val curTime = SystemClock.elapsedRealtime()
        val timeInterval = curTime - preTime
        // With the 500 ms default, calls 300 ms apart report a multi-click, and preTime moves
        // forward on every call.
        val flag = timeInterval < 0 || timeInterval > intervalMillis
        preTime = curTime
        return curTime > 0 && !flag
    }
}
