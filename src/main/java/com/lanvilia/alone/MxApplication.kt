package com.lanvilia.alone

import android.app.Application
import android.content.Context
import com.lanvilia.alone.analytics.UmengAnalytics

class MxApplication : Application() {

    companion object {
        /**
         * The application context, set in onCreate; the preference helpers store nothing while it
         * is null.
         */
        var context: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        AntiAddictionManager.attachApplication(this)
        UmengAnalytics.tracker.initSdk(this)
    }
}
