package com.velnelia.opalyer.antiaddictionkit.v2.timer

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Drives AlarmReceiver: one onReceive every 5 seconds while the service runs.
 */
class LongRunningService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            AlarmReceiver.getInstance().onReceive(this@LongRunningService)
            handler.postDelayed(this, 5000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start keeps a single 5 s cycle.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 5000)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }
}
