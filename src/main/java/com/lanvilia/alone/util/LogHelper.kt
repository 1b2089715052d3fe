/*
 * Static helpers that forward a tag and message to Android's debug and error logs.
 */
package com.lanvilia.alone.util

import android.util.Log

class LogHelper {

  companion object {
    fun debug(tag: String, content: String) {
      Log.d(tag, content)
    }

    fun error(tag: String, content: String) {
      Log.e(tag, content)
    }
  }
  
}
