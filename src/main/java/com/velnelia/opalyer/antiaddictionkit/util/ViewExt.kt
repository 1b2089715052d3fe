/*
 * Adds a click listener that ignores clicks arriving within 500 ms of the previous click checked
 * through ClickUtil.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.view.View

fun View.setOnUnMultiClickListener(listener: (View) -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            if (!ClickUtil.isMultiClick()) {
                listener.invoke(v)
            }
        }
    })
}
