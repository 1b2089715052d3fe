/*
 * Reads screen size and density from the context's display metrics.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.content.Context

object ScreenUtils {
    /** Pixels in the current orientation. */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    fun dp2px(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
