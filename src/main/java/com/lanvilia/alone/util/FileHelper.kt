package com.lanvilia.alone.util

import java.io.File

object FileHelper {

    fun makeDirs(path: String) {
        File(path).mkdirs()
    }

    /**
     * Copies src to dst unless dst is there already: the start copies the saves on every launch,
     * and an existing copy holds the player's later progress.
     */
    fun copyFile(src: String, dst: String) {
        val to = File(dst)
        if (!to.exists()) {
            File(src).copyTo(to)
        }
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
