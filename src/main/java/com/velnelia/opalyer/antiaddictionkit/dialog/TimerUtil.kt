package com.velnelia.opalyer.antiaddictionkit.dialog

/**
 * State shared by the runs of StartTimerTask.
 */
object TimerUtil {
    // true once the limit dialog has been opened
    @Volatile
    var flag = false
    // runs since the last server date refresh
    var count = 0
    var dialog: PlayLimitTipDialog? = null
}
