/*
 * Reads the device's memory figures through the ActivityManager system service and formats them
 * with Formatter.formatFileSize. Each public call takes a fresh MemoryInfo snapshot, so every
 * result reflects the moment of that call.
 */
package com.lanvilia.alone.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.text.format.Formatter

/**
 * The device's RAM as readable sizes, e.g. "1.50 GB".
 */
object MemoryUtil {

    private fun memoryInfo(activity: Activity): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info
    }

    fun getAvailableMemory(activity: Activity): String =
        Formatter.formatFileSize(activity, memoryInfo(activity).availMem)

    fun getTotalMemory(activity: Activity): String =
        Formatter.formatFileSize(activity, memoryInfo(activity).totalMem)
}
