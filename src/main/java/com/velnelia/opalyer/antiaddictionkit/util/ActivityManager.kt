/*
 * Keeps weak references to activities so the list never holds one in memory by itself; remove
 * finishes and drops one match, clear finishes every reachable activity and empties the list.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.app.Activity
import java.lang.ref.WeakReference

object ActivityManager {
    private val activityList = ArrayList<WeakReference<Activity>>()
    const val LimitAge = 18
    /**
     * 新增一个Activity
     */
    fun add(activity: Activity?) {
        // Null is ignored; adding the same activity twice gives two entries.
        activity?.let { activityList.add(WeakReference(activity)) }
    }

    /**
     * 移除一个activity
     */
    fun remove(activity: Activity?) {
        activity?.runCatching {
            var current: WeakReference<Activity>? = null
            activityList.forEach {
                // With duplicate entries the last match wins, so only one entry is removed.
                if (this == it.get()) {
                    current = it
                }
            }
            current?.get()?.finish()
            if (activityList.contains(current)) {
                activityList.remove(current)
            }
        }
    }

    /**
     * 清除所有的activity
     */
    fun clear() {
        for (current in activityList) {
            if (current.get() != null)
                current.get()!!.finish()
        }
        activityList.clear()
    }

    fun isOnlyOneActivity(): Boolean {
        return activityList.size <= 1
    }

}
