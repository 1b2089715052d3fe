package com.lanvilia.alone.util

import android.content.Context

object StoragePaths {
    /**
     * The base of the save folders: "<it>/SaveLoad_1/" is GlobalData.savePath.
     */
    fun getStorageDir(context: Context): String = context.obbDir.absolutePath + "/res"
}
