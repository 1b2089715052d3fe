package com.lanvilia.alone.util

import java.io.File

object FileHelper {

    fun makeDirs(path: String) {
        File(path).mkdirs()
    }

    /**
     * Overwrites dst with the bytes of src.
     */
    fun copyFile(src: String, dst: String) {
        File(src).copyTo(File(dst), true)
    }

    /**
     * The whole file as text, or null when it is missing or cannot be read.
     */
    fun readText(path: String): String? {
        return runCatching { File(path).readText() }.getOrNull()
    }

    fun appendText(path: String, text: String) {
        File(path).appendText(text)
    }
}
