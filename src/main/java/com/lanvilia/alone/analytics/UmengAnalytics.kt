/*
 * Forwards analytics calls to UmengSdk through the single Tracker held in tracker.
 * trackEventFromMap takes the event name from the map's "event_name" entry and sends the remaining
 * entries as attributes. It reports the outcome as a status string rather than throwing.
 */
package com.lanvilia.alone.analytics

import android.content.Context
import com.lanvilia.alone.UmengSdk
import com.lanvilia.alone.util.LogHelper
import java.util.HashMap

object UmengAnalytics {

    val tracker = Tracker()
    private val sdkName = "MxUmeng"
    private val eventNameKey = "event_name"

    fun getSdkName() = sdkName

    fun getEventNameKey() = eventNameKey

    /**
     * Its getters read the enclosing object's private values, and trackEventFromMap goes through
     * the shared tracker instance rather than this; both give the same results.
     */
    class Tracker {

        fun getSdkNameValue() = getSdkName()

        fun getEventNameKeyValue() = getEventNameKey()

        fun initSdk(appContext: Context) = UmengSdk.initSdk(appContext)

        fun onStart(context: Context) = UmengSdk.onStart(context)

        fun onStop(context: Context) = UmengSdk.onStop(context)

        fun onResume(context: Context) = UmengSdk.onResume(context)

        fun getAnalyticsId(context: Context) = UmengSdk.getAnalyticsId(context)

        fun trackEvent(context: Context, eventName: String, attMap: HashMap<String, Any>) =
            UmengSdk.trackEvent(context, eventName, attMap)

        fun flush(appContext: Context) = UmengSdk.flush(appContext)

        @Suppress("UNCHECKED_CAST")
        fun trackEventFromMap(context: Context, attMap: HashMap<Any, Any>): String {
            try {
                val eventName = attMap[tracker.getEventNameKeyValue()]
                // The key is removed before any check, so the caller's map loses its "event_name"
                // entry even when the result is an error. For example,
                // {"event_name":"open","level":3} is tracked as "open" with {"level":3}.
                attMap.remove(tracker.getEventNameKeyValue())
                if (eventName != null) {
                    return if (eventName is String) {
                        // The cast is unchecked because of type erasure, so keys that are not
                        // strings are passed to UmengSdk unchanged.
                        tracker.trackEvent(context, eventName, attMap as HashMap<String, Any>)
                        "success"
                    } else {
                        "key error"
                    }
                } else {
                    // A missing or null event name returns a message that names the key rather
                    // than throwing.
                    return "${tracker.getEventNameKeyValue()} is etmpty"
                }
            } catch (e: Exception) {
                // Exceptions are printed, logged under the "MxUmeng" tag and returned as "error"
                // followed by the exception text.
                e.printStackTrace()
                LogHelper.error(tracker.getSdkNameValue(), e.toString())
                return "error$e"
            }
        }

    }

}
