package com.lanvilia.alone

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.sal.SalGameLauncher
import com.lanvilia.alone.util.AppUtils
import com.velnelia.opalyer.antiaddictionkit.dialog.StartTimerTask
import java.util.Timer

/**
 * Hosts the engine surface: SalGameLauncher adds it to the container and answers the script.
 */
class MainActivity : AppCompatActivity() {

    private var launcher: SalGameLauncher? = null
    private var container: FrameLayout? = null
    private var ageGate: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val container = FrameLayout(this)
        this.container = container
        setContentView(container)

        // The kit needs this activity before the script sends "callLogin".
        AntiAddictionManager.initSdk(this)

        val metrics = resources.displayMetrics
        launcher = SalGameLauncher(this, container, metrics.widthPixels, metrics.heightPixels)
        launcher?.start()
    }

    override fun onResume() {
        super.onResume()
        launcher?.onResume()
        AntiAddictionManager.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        launcher?.onPause()
        AntiAddictionManager.onPause(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        launcher?.onActivityResult(requestCode, resultCode, data)
        AntiAddictionManager.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A second press within 2 s exits.
        AppUtils.exitApp(this)
    }

    /**
     * The age gate for a user whose age is known: the kit's timer task checks the play window
     * every 5 s and shows the play-limit dialog once when a minor may not play. A later login
     * replaces the timer; it ends with this screen.
     */
    fun startAgeGate() {
        val timer = Timer()
        ageGate?.cancel()
        ageGate = timer
        timer.schedule(StartTimerTask(timer), 0, 5000)
    }

    override fun onDestroy() {
        super.onDestroy()
        ageGate?.cancel()
    }

    /**
     * Called after each ad result has gone to the script; the surface keeps the focus for the game.
     */
    fun onAdResult() {
        container?.getChildAt(0)?.requestFocus()
    }
}
