/*
 * Passes session, page and event calls straight to UmengManager through companion functions, so
 * callers need no instance. trackEventFromMap takes a loosely typed map whose event_name entry
 * names the event, strips that entry and sends the rest as attributes. Errors there are logged
 * under umengKey and returned as a status string instead of being thrown.
 */
package com.lanvilia.alone.analytics

import android.content.Context
import com.lanvilia.alone.UmengManager
import com.lanvilia.alone.util.LogHelper
import java.util.HashMap

class AnalyticsBridge {
    companion object {
        val umengKey: String = "MxUmeng"
        val eventNameKey: String = "event_name"

        fun getChannel(context: Context): String {
            return UmengManager.getChannel(context)
        }

        fun initialize(appContext: Context) {
            UmengManager.initialize(appContext)
        }

        fun startSession(context: Context) {
            UmengManager.startSession(context)
        }

        fun trackEvent(context: Context, key: String, attMap: HashMap<String, Any>) {
            UmengManager.trackEvent(context, key, attMap)
        }

        fun trackEventFromMap(context: Context, attMap: HashMap<*, *>): String {
            try {
                val name = attMap[eventNameKey]
                // The entry is removed before the type check, so the caller's map loses event_name
                // even when the call returns a status other than success.
                attMap.remove(eventNameKey)
                if (name == null) {
                    return "${eventNameKey} is etmpty"
                } else if (name is String) {
                    // The cast is unchecked, so entry types are not verified here.
                    trackEvent(context, name, attMap as HashMap<String, Any>)
                    return "success"
                } else {
                    return "key error"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogHelper.error(umengKey, e.toString())
                return ("error" + e)
            }
        }

        fun endSession(context: Context) {
            UmengManager.endSession(context)
        }

        fun pageResume(context: Context) {
            UmengManager.pageResume(context)
        }

        fun pageStop(appContext: Context) {
            UmengManager.pageStop(appContext)
        }
    }
}
