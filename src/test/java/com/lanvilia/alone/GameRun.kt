package com.lanvilia.alone

import android.opengl.GLSurfaceView
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.eclipsesource.v8.V8
import com.engine.openglesengine.base.GlobalData
import com.engine.openglesengine.base.JSCallback
import com.engine.openglesengine.main.MySurfaceView
import com.engine.sal.InteractionFactory
import com.engine.sal.SALInterface
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers.getField
import java.time.Duration

/** Runs the main looper (and its clock) until done() holds, for at most 10 s. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(5)
    }
    assertTrue("timed out", done())
}

/** A device's shared storage is mounted; the game keeps its files in the app's obb folder. */
fun mountStorage() {
    if (RuntimeEnvironment.getApplication().obbDir == null) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir("sdcard")
    }
}

/**
 * The game as Android runs it: MainActivity created and shown, then the GPU's part that
 * Robolectric's GLSurfaceView leaves out (surface created and sized, frames drawn).
 */
class GameRun {
    init {
        mountStorage()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val container = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
    lateinit var view: MySurfaceView
    private lateinit var gl: GLSurfaceView.Renderer

    /** Waits for the surface in the container, then creates and sizes it and draws two frames. */
    fun surface(): GameRun {
        await { container.childCount > 0 }
        view = container.getChildAt(0) as MySurfaceView
        gl = getField(view, "mRenderer")
        gl.onSurfaceCreated(null, null)
        gl.onSurfaceChanged(null, GlobalData.screenWidth, GlobalData.screenHeight)
        frames(2)
        return this
    }

    fun frames(n: Int) = repeat(n) { gl.onDrawFrame(null) }

    /** A global of the game script. */
    fun script(name: String): Any? = getField<V8>(getField<Any>(view, "render"), "jsRuntime").get(name)

    /** The platform side of the SAL bridge, as SalGameLauncher installed it. */
    val sal: InteractionFactory get() = getField(SALInterface.getInstance(), "interactionObj")

    /** Sends a message as the script's SAL_sendMessage does; its answers gather in the list. */
    fun send(message: String): MutableList<JSONObject> {
        val answers = mutableListOf<JSONObject>()
        sal.SAL_sendMessage(message, JSCallback { answers += it })
        shadowOf(Looper.getMainLooper()).idle()
        return answers
    }
}
