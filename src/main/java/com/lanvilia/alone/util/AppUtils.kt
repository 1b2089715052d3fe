/*
 * Groups unrelated helpers: a key search over nested maps, JSON-to-map conversion, a once-per-day
 * flag kept in preferences, a double-press exit, and saving picture bytes under app storage.
 * jsonToMap builds the nested HashMaps that findValueByKey walks. The JSONObject.NULL values it
 * keeps are read back as null by the "null" text check. lastBackPressTime is the only state kept
 * between calls.
 */
package com.lanvilia.alone.util

import android.app.Activity
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.widget.Toast
import com.engine.openglesengine.tool.FileUtil
import com.lanvilia.alone.analytics.UmengAnalytics
import org.json.JSONObject
import java.io.File
import java.util.Calendar

object AppUtils {
    private var lastBackPressTime: Long = 0L

    /**
     * 递归查找目标 key
     */
    fun <T> findValueByKey(key: String, jsonMap: HashMap<String, *>?): T? {
        // The search is depth-first into HashMap values only, and HashMap order is unspecified, so
        // any match may win when the key appears at several levels. Example: key b in {a={b=5}}
        // gives 5.
        jsonMap?.let {
            for ((k, v) in it) {
                if (k == key) {
                    // A match whose text is "null" in any letter case ends the search with null.
                    // The cast is unchecked, so a wrong T fails only where the caller uses the
                    // value.
                    return if (v.toString().lowercase() == "null") null else v as T
                }
                if (v is HashMap<*, *>) {
                    findValueByKey<T>(key, v as HashMap<String, *>)?.also { return it }
                }
            }
        }
        return null
    }


    fun isFirstEntryToday(): Boolean {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH counts from 0; the string only needs to change from one day to the next.
        val currentDate = calendar.get(Calendar.YEAR).toString() + "-" +
                calendar.get(Calendar.MONTH).toString() + "-" +
                calendar.get(Calendar.DAY_OF_MONTH).toString()

        val KEY = "MX_ALONE_IS_FIRST_ENTRY_TODAY"
        val lastDate = PreferenceHelper.getString(KEY)

        if (lastDate == currentDate) {
            return false
        }

        // Written only when the day changed, so later calls on the same day return false.
        PreferenceHelper.putString(KEY, currentDate)
        return true
    }

    /**
     * json字符串 to map
     */
    fun jsonToMap(jsonString: String): HashMap<String, Any>? {
        try {
            val jsonObject = JSONObject(jsonString)
            val keyIter = jsonObject.keys()
            //定义局部变量来存储解析的map
            val rMap = HashMap<String, Any>()
            //遍历JSONObject
            while (keyIter.hasNext()) {
                val key = keyIter.next()
                val value = jsonObject.get(key)
                //如果遍历出来的val值是JSONObject类型
                if (value is JSONObject) {
                    //递归解析内层JSONObject
                    val valueStr = value.toString()
                    // A nested object is serialised and parsed again, so each level becomes its
                    // own HashMap; arrays stay as returned by get.
                    val valueMap = jsonToMap(valueStr)
                    valueMap?.apply {
                        rMap[key] = valueMap
                    }
                } else {
                    //否则将其存入map
                    rMap[key] = value
                }
            }
            //返回解析后的Map内容
            return rMap
        } catch (e: Exception) {
            e.printStackTrace()
            // Any parse failure yields null, never a partial map.
            return null
        }
    }

    fun exitApp(activity: Activity?, exit: Boolean = false) {
        activity ?: return
        if (exit) {
            activity.finish()
            // Analytics are flushed before the process is killed.
            UmengAnalytics.tracker.flush(activity)
            Process.killProcess(Process.myPid())
            return
        }
        val currentTime = SystemClock.elapsedRealtime()
        // A press more than 2000 ms after the last one only toasts. Presses at 10000 and 11500 ms
        // differ by 1500, so the second exits; at 10000 and 12500 ms it toasts again.
        if (currentTime - lastBackPressTime > 2000L) {
            Toast.makeText(
                activity,
                Localizer.getString("KEY_OF_CLICK_EXIT"),
                Toast.LENGTH_SHORT
            ).show()
            lastBackPressTime = SystemClock.elapsedRealtime()
        } else {
            lastBackPressTime = SystemClock.elapsedRealtime()
            activity.finish()
            UmengAnalytics.tracker.flush(activity)
            Process.killProcess(Process.myPid())
        }
    }

    fun cachePicture(context: Context, url: String?): String {
        if (url.isNullOrBlank()) return ""
        val file = if (url.contains("/")) {
            // The file name is the text after the last slash, e.g. a/b/c.png gives c.png.
            url.substring(url.lastIndexOf("/") + 1, url.length)
        } else {
            url
        }
        FileUtil.getInstance().getData(url).let {
            if (it != null && it.isNotEmpty()) {
                FileUtil.getInstance()
                    .saveFile(
                        "${context.getExternalFilesDir(null)?.absolutePath}${File.separator}antiCachePic${File.separator}${file}",
                        it,
                        false,
                        false
                    )
            }
        }
        // This relative path is returned even when no bytes were saved.
        return "antiCachePic${File.separator}${file}"
    }
}
