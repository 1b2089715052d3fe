package com.lanvilia.alone.mxum.handler

import android.content.Context
import com.lanvilia.alone.analytics.UmengAnalytics

/**
 * "mxum" messages are the game's analytics events: "event_name" plus its attributes.
 */
object MxumHandler {
    @Suppress("UNCHECKED_CAST")
    fun handle(context: Context, data: HashMap<*, *>): String {
        return UmengAnalytics.tracker.trackEventFromMap(context, data as HashMap<Any, Any>)
    }
}
