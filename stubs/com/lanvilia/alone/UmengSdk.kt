// Stand-in for the analytics SDK that UmengAnalytics forwards to: it records the events in memory
// and gives a stable analytics id (made once, kept in the app's preferences).
package com.lanvilia.alone

import android.content.Context
import java.util.UUID

object UmengSdk {

    /** Events tracked so far: name and attributes. */
    val events = ArrayList<Pair<String, HashMap<String, Any>>>()

    fun initSdk(context: Context) {}

    fun onStart(context: Context) {}

    fun onStop(context: Context) {}

    fun onResume(context: Context) {}

    fun getAnalyticsId(context: Context): String {
        val sp = context.getSharedPreferences("analytics_standin", Context.MODE_PRIVATE)
        var id = sp.getString("id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            sp.edit().putString("id", id).apply()
        }
        return id
    }

    fun trackEvent(context: Context, eventName: String, attMap: HashMap<String, Any>) {
        events.add(eventName to HashMap(attMap))
    }

    fun flush(context: Context) {}
}
