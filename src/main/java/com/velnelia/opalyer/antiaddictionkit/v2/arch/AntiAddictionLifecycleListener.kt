/*
 * Keeps a process-wide count of started activities: each onActivityStarted adds one and each
 * onActivityStopped removes one, so a value above zero means some activity is between start and
 * stop. The count is an AtomicInteger exposed as a static field, so other threads can read it
 * without locking.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.arch

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the app's started activities; AlarmReceiver credits play time only while one is active.
 */
class AntiAddictionLifecycleListener : Application.ActivityLifecycleCallbacks {
    companion object {
        @JvmField
        val activeActivityCount = AtomicInteger(0)
    }

    override fun onActivityStarted(activity: Activity) {
        activeActivityCount.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        activeActivityCount.decrementAndGet()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
