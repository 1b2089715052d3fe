package com.lanvilia.alone

object AppConfig {
    /**
     * false for this app: links use source=dlb, the script starts with startRun and saves run on
     * the save thread. The CG flavour sets it to true.
     */
    const val IS_CG_GAME = false
}
