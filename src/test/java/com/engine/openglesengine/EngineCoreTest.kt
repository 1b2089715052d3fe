/*
 * Robolectric tests that drive the engine's renderer by hand and check frame order, animations,
 * touch routing, surface recreation, timers, save tasks, file storage and the script bridge to the
 * platform. setUp resets the static GlobalData, installs a recording Platform as the SAL
 * interaction object and creates a 720x1280 surface, so each test starts from an empty
 * ElementGroup. frame calls onDrawFrame directly, so a test decides exactly how many frames pass.
 * Rec writes its update and draw calls into log, and Platform writes what scripts send into seen;
 * tests compare both against expected lists.
 */
package com.engine.openglesengine

import android.view.MotionEvent
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.engine.openglesengine.base.Action
import com.engine.openglesengine.base.GlobalData
import com.engine.openglesengine.base.JSCallback
import com.engine.openglesengine.display.*
import com.engine.openglesengine.event.TouchObject
import com.engine.openglesengine.event.TouchTypeEnum
import com.engine.openglesengine.main.MyRender
import com.engine.openglesengine.main.MySurfaceView
import com.engine.openglesengine.tool.FileUtil
import com.engine.openglesengine.tool.JSTimer
import com.engine.openglesengine.tool.SaveFileTask
import com.engine.sal.InteractionFactory
import com.engine.sal.SALInterface
import android.opengl.GLSurfaceView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineCoreTest {
    /**
     * Gives each test its own folder, which JUnit deletes afterwards; resource and save paths
     * point into it.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val render = MyRender(null)
    private val log = mutableListOf<String>()
    private val platform = Platform()

    /**
     * Runs the base update, then logs "u" plus its name, and replaces drawing with a "d" entry, so
     * the log shows the order in which a frame visits elements.
     */
    inner class Rec(val name: String) : DisplayObject() {
        override fun update() { super.update(); log += "u$name" }
        override fun draw() { log += "d$name" }
    }

    /**
     * Places and sizes an object in game units; any BaseObject can be passed in, for example a
     * ContainerFBO.
     */
    private fun box(x: Int, y: Int, w: Int, h: Int, o: BaseObject = DisplayObject()) =
        o.apply { setPosition(x.toFloat(), y.toFloat()); setSize(w, h) }

    /**
     * Calls onDrawFrame n times with a null GL object.
     */
    private fun frame(n: Int = 1) = repeat(n) { render.onDrawFrame(null) }

    /**
     * Builds an Action of the given numeric type with target, duration in ms and optional
     * sub-actions; callers set extra fields such as angle or opacity with apply.
     */
    private fun act(type: Int, x: Float = 0f, y: Float = 0f, ms: Int = 300, list: Array<Action>? = null) =
        Action().apply { this.type = type; targetX = x; targetY = y; duration = ms; actionList = list }

    @Before fun setUp() {
        // GlobalData is static and shared by all tests, so work left queued by an earlier test is
        // cleared first.
        GlobalData.clearAllTask()
        GlobalData.eg = ElementGroup()
        GlobalData.gameWidth = 0; GlobalData.gameHeight = 0
        // Every test starts with baseOnTime true and FPS 60; the animation test changes both
        // itself.
        GlobalData.stopEngine = false; GlobalData.baseOnTime = true; GlobalData.FPS = 60
        // The timer test turns the save thread on only for the part that needs it.
        GlobalData.enableTouchSequence = false; GlobalData.enableSaveThread = false
        // Resource paths end with a slash because callers append file names directly.
        GlobalData.resPath = tmp.root.path + "/"
        FileUtil.getInstance().release()
        // Routes SAL calls made by scripts into the recording Platform.
        SALInterface.getInstance().setInteractionObj(platform)
        // Creation comes before the size change, in the same order a GL view calls them.
        render.onSurfaceCreated(null, null)
        render.onSurfaceChanged(null, 720, 1280)
    }

    /**
     * Queued destroys run first in a frame, then update on every element, then draw, each in tree
     * order with a container's children right after it.
     */
    @Test fun frameRunsDestroysThenUpdateThenDrawInTreeOrder() {
        val c = Container()
        val d = Rec("d")
        listOf(Rec("a"), c, d).forEach { GlobalData.eg.addChild(it) }
        c.addChild(Rec("b"))
        var calls = 0
        // The action has length 0 and would end at once, but d is destroyed in this same frame, so
        // its callback must never count.
        d.runAction(act(0, 5f, 5f, 0)) { calls++ }
        // Because destruction is handled before any update, d is neither updated nor drawn, which
        // is why the log has no "ud" or "dd".
        GlobalData.objDestroyList.add(d)
        frame()
        assertEquals(listOf("ua", "ub", "da", "db"), log)
        // Only a and c remain; c is not a Rec, so its child b logs in c's place.
        assertEquals(2, GlobalData.eg.elementList.size)
        assertNull(d.parent)
        val a = GlobalData.eg.elementList[0]
        // A zero-length fade on a: its callback is still 0 after the next frame and 1 after the
        // one after that.
        a.runAction(act(3, ms = 0).apply { opacity = 0.5f }) { calls++; log += "cb" }
        frame()
        assertEquals(0, calls)
        frame()
        // The two earlier frames wrote four entries each into log[0..7], so entries 8 to 10 are
        // the start of this third frame.
        assertEquals(1, calls)
        // the callback runs in the frame after its action ended, before that frame's update
        assertEquals(listOf("cb", "ua", "ub"), log.subList(8, 11))
        // the debug overlay (a TextField drawn after the scene) opens, shows its counters and closes
        GlobalData.showDebug = true
        frame(); Thread.sleep(20); frame()
        // The overlay's text field is read by reflection; its width is compared with the 19
        // characters of "action call back: 0".
        assertTrue(ReflectionHelpers.getField<TextField>(render, "info").width >= "action call back: 0".length)
        GlobalData.showDebug = false
        frame()
        // Nothing reached the Platform during the whole test: no script errors and no SAL calls.
        assertEquals(listOf<String>(), platform.seen)
    }

    /**
     * Runs the same chained animation once stepping by frame and once by time, and checks it ends
     * exactly on its targets with one callback.
     */
    @Test fun animationsEndAtTargetsAndCallBackOnceByFrameAndByTime() {
        for (byTime in listOf(false, true)) {
            GlobalData.baseOnTime = byTime
            // Both passes use the same FPS, so only the stepping mode differs between them.
            GlobalData.FPS = 20
            val o = box(0, 0, 10, 10)
            GlobalData.eg.addChild(o)
            val ended = mutableListOf<String>()
            // par is the last step of the outer action; its two children set angle 90 and opacity
            // 0.
            val par = act(4, list = arrayOf(act(2, 0.5f, 0.5f).apply { angle = 90 },
                act(3).apply { opacity = 0f }))
            // The callback records the element's state at the moment it fires, as x, y, scaleX,
            // scaleY, angle and opacity.
            o.runAction(act(5, list = arrayOf(act(0, 40f, 20f), act(1, 2f, 3f), par))) {
                ended += "${o.x},${o.y},${o.scaleX},${o.scaleY},${o.curAngle},${o.opacity}"
            }
            var mid = 0
            // Runs at most 200 frames and stops once the callback has fired; in time mode the
            // frames are at least 10 ms apart.
            for (i in 0 until 200) {
                if (ended.isNotEmpty()) break; frame(); if (byTime) Thread.sleep(10)
                // in the middle of the move, the element is drawn where it stands
                if (o.x > 0 && o.x < 40) { mid++; assertEquals(o.x, o.baseInfo.x, 1f) }
            }
            // At least one frame must have caught the element between x 0 and 40, so the
            // drawn-position check really ran.
            assertTrue("byTime=$byTime", mid > 0)
            // Three extra frames give a second callback the chance to fire; the list must still
            // hold exactly one entry.
            frame(3)
            assertEquals("byTime=$byTime", listOf("40.0,20.0,2.0,3.0,90.0,0.0"), ended)
            // Destroys the element before the next pass adds a new one.
            o.destroy()
        }
    }

    /**
     * dx and dy are extra screen pixels that move the finger away from the point where the touch
     * started.
     */
    private fun touch(action: Int, gx: Int, gy: Int, dx: Int = 0, dy: Int = 0) {
        // game -> screen: zoom 2, 40 px letterbox on the left
        TouchObject.getInstance().AddTouch(MotionEvent.obtain(0, 0, action,
            (gx * 2 + 40 + dx).toFloat(), (gy * 2 + dy).toFloat(), 0))
        // Each touch event gets its own frame, which is when it reaches the elements.
        frame()
    }

    /**
     * Down at the point, a move only when an offset is given, and up at the moved point.
     */
    private fun tap(gx: Int, gy: Int, dx: Int = 0, dy: Int = 0) {
        touch(MotionEvent.ACTION_DOWN, gx, gy)
        if (dx != 0 || dy != 0) touch(MotionEvent.ACTION_MOVE, gx, gy, dx, dy)
        touch(MotionEvent.ACTION_UP, gx, gy, dx, dy)
    }

    /**
     * Touches go to the topmost element under the point unless it is unblocked, and a move of 10
     * screen px or more cancels the click.
     */
    @Test fun touchGoesToTopElementUnlessUnblockedAndMovesCancelClicks() {
        GlobalData.gameWidth = 360; GlobalData.gameHeight = 640
        // An 800x1280 surface for a 360x640 game: the zoom is 1280 / 640 = 2, the game spans 720
        // px, and the remaining 80 px leave 40 px on each side.
        render.onSurfaceChanged(null, 800, 1280)
        // Script handlers log "name:x,y" and return their argument; dump returns the joined log
        // and empties it.
        val v8 = V8.createV8Runtime()
        v8.executeVoidScript("var log=[]; function h(n){return function(p){log.push(n+':'+p.x+','+p.y); return p}}" +
            "function dump(){var s=log.join(' '); log=[]; return s}")
        fun handler(n: String) = v8.executeFunction("h", V8Array(v8).push(n)) as V8Function
        fun dump() = v8.executeFunction("dump", V8Array(v8))
        val bottom = box(0, 0, 100, 100)
        val top = box(50, 50, 100, 100)
        val fbo = box(200, 200, 100, 100, ContainerFBO()) as ContainerFBO
        val inFbo = box(10, 10, 20, 20)
        listOf(bottom, top, fbo).forEach { GlobalData.eg.addChild(it) }
        fbo.addChild(inFbo)
        fbo.offsetX = 20f; fbo.offsetY = 20f
        // Each element gets a click handler and a touchDown handler, named so the log shows which
        // one fired.
        for ((o, n) in listOf(bottom to "bottom", top to "top", inFbo to "fbo")) {
            o.addTouchEvent(TouchTypeEnum.click, handler(n), null, null)
            o.addTouchEvent(TouchTypeEnum.touchDown, handler("$n-down"), null, null)
        }
        // At 60,60 bottom and top overlap; top was added later, is hit first and keeps the touch
        // from reaching bottom.
        tap(60, 60)
        assertEquals("top-down:60,60 top:60,60", dump())
        top.setTouchBlock(false)
        // Once unblocked, the touch also reaches bottom: both downs fire at once and both clicks
        // fire on release, top before bottom.
        tap(60, 60)
        assertEquals("top-down:60,60 bottom-down:60,60 top:60,60 bottom:60,60", dump())
        // 6 and 8 px make a distance of exactly 10, since 36 + 64 = 100, and that already cancels
        // the click.
        tap(60, 60, 6, 8)   // 10 screen px away: no click
        assertEquals("top-down:60,60 bottom-down:60,60", dump())
        // 7 and 7 px make about 9.9 px; the clicks show the release point, 60 + 7 / 2 = 63.5, as
        // 63.
        tap(60, 60, 7, 7)   // under 10 px: still a click
        assertTrue(dump().toString().endsWith("top:63,63 bottom:63,63"))
        // Counts the live script handles before the tap, to compare with the count after it.
        val handles = v8.objectReferenceCount
        // In container terms 235 is 35, inside the child's box only when that box is shifted by
        // the offset of 20, from 10..30 to 30..50.
        tap(235, 235)       // inside the child only with the FBO's offset
        assertEquals(handles, v8.objectReferenceCount)   // the calls' arguments and results are released
        assertEquals("fbo-down:35,35 fbo:35,35", dump())   // FBO-local coordinates
        // 215 is 15 in container terms: inside the unshifted 10..30 but not the shifted 30..50, so
        // no handler fires.
        tap(215, 215)
        assertEquals("", dump())
    }

    @Test fun recreatedSurfaceReleasesTheRuntimeItReplacesAfterAPause() {
        // The runtime created with the first surface, read by reflection.
        val first = ReflectionHelpers.getField<V8>(render, "jsRuntime")
        GlobalData.interruptStatus = 1
        frame()   // the pause gives up the runtime's locker
        render.onSurfaceCreated(null, null)   // the context was lost: the surface comes again
        // The replaced runtime is released, and scripts run in the new one still reach the
        // Platform through SAL_getSign.
        assertTrue(first.isReleased)
        render.executeJS("SAL_getSign('again')")
        assertEquals(listOf("again"), platform.seen)
    }

    /**
     * Timers run from the frame loop, and save tasks call back into script only on a frame.
     */
    @Test fun timersAndSaveTasksRunOnTheFrameLoop() {
        val v8 = V8.createV8Runtime()
        v8.executeVoidScript("var n=0, m=0; function f(){n++} function g(){m++} function get(){return n+'/'+m}")
        val once = JSTimer(v8.get("f") as V8Function, 0, false)
        val marked = JSTimer(v8.get("g") as V8Function, 0, true)
        GlobalData.timerList.addAll(listOf(once, marked))
        // marked is queued for removal before any frame, so it is removed before it ever fires.
        GlobalData.timerDestroyList.add(marked)
        frame(3)
        // "1/0" means f ran once in three frames and g never did, and both timers have left the
        // list.
        assertEquals("1/0", v8.executeFunction("get", V8Array(v8)))
        assertTrue(GlobalData.timerList.isEmpty())

        GlobalData.enableSaveThread = true
        val path = tmp.root.path + "/SaveLoad_1/save_1"
        var answer: JSONObject? = null
        val task = SaveFileTask(path, "progress", true, JSCallback { answer = it })
        GlobalData.saveCBList.add(task)
        // Waits for the file write itself; the script callback has not run yet at that point.
        while (!task.finish()) Thread.sleep(5)
        assertNull(answer)
        // The callback is delivered in this frame, with the path and a success flag.
        frame()
        assertEquals(path, answer!!.getString("path"))
        assertTrue(answer!!.getBoolean("success"))
        assertEquals("progress", String(FileUtil.getInstance().getData(path)))
    }

    @Test fun fileUtilReadsBackPlainAndEncryptedData() {
        val data = "{\"level\":3,\"name\":\"x\"}".toByteArray()
        val plain = tmp.root.path + "/a/plain"
        val enc = tmp.root.path + "/a/enc"
        // The last argument decides encryption: plain bytes match the data on disk, and encrypted
        // bytes do not.
        FileUtil.getInstance().saveFile(plain, data, false, false)
        FileUtil.getInstance().saveFile(enc, data, false, true)
        // Resource data is stored under its URL as the key.
        FileUtil.getInstance().saveResData("https://cdn.example/img/a.png", data, true, false)
        FileUtil.getInstance().initMap()   // what survives a restart
        // All three keys read back the original bytes after initMap rebuilds the lookup.
        for (key in listOf(plain, enc, "https://cdn.example/img/a.png"))
            assertArrayEquals(key, data, FileUtil.getInstance().getData(key))
        assertArrayEquals(data, File(plain).readBytes())
        // The encrypted file differs from the data but has the same length, so the encoding adds
        // no extra bytes.
        assertFalse(data.contentEquals(File(enc).readBytes()))
        assertEquals(data.size, File(enc).length().toInt())
        // Only the saved URL counts as downloaded; an unknown URL reports false and reads back as
        // null.
        assertTrue(FileUtil.getInstance().checkResDownloaded("https://cdn.example/img/a.png"))
        assertFalse(FileUtil.getInstance().checkResDownloaded("https://cdn.example/img/b.png"))
        assertNull(FileUtil.getInstance().getData("https://cdn.example/img/b.png"))
    }

    /**
     * Platform fake: most calls do nothing. Errors, sign strings and messages are appended to
     * seen, and the last message callback is kept so a test can answer it later.
     */
    class Platform : InteractionFactory {
        var message: JSCallback? = null
        val seen = mutableListOf<String>()
        override fun SAL_share(var1: String?, var2: String?, callback: JSCallback?) {}
        override fun SAL_showADVideo(adText: String?, callback: JSCallback?) = ""
        /**
         * Keeps only the first line of the error text, so a multi-line report becomes one entry.
         */
        override fun errorCatch(errorInfo: String?) { seen += "error " + errorInfo!!.lines()[0] }
        override fun SAL_Login(sCallback: JSCallback?) {}
        /**
         * Gives scripts a user object whose platform field reads TEST.
         */
        override fun SAL_getUserData() = JSONObject().put("platform", "TEST")
        override fun SAL_callInput(data: JSONObject?, callback: JSCallback?) {}
        override fun SAL_openMenu(callback: JSCallback?) {}
        override fun SAL_collect(type: String?, jsCallback: JSCallback?) {}
        /**
         * Records the string and returns an empty sign, which lets scripts report their state
         * through seen.
         */
        override fun SAL_getSign(s: String?): String { seen += s!!; return "" }
        override fun SAL_openWebView(URL: String?, callback: JSCallback?) {}
        override fun SAL_getGameInfo() = JSONObject()
        override fun SAL_payMoney(type: Int, info: JSONObject?, callback: JSCallback?) {}
        override fun SAL_recharge() {}
        override fun SAL_exit() {}
        override fun SAL_sendMessage(message: String?, callback: JSCallback?) { seen += message!!; this.message = callback }
    }

    @Test fun salBridgeAnswersReachScriptOnNextFrameAndStopTearsDownOnce() {
        lateinit var view: MySurfaceView
        // The view's setup block installs the Platform and defines the script state: the message
        // with its callback, the user data, and report.
        view = MySurfaceView(RuntimeEnvironment.getApplication()) {
            SALInterface.getInstance().setInteractionObj(platform)
            view.executeJS("var got=[], ud=SAL_getUserData();" +
                "SAL_sendMessage(JSON.stringify({type:'getDeviceAndUser'}), function(r){ if (r.fail) throw new Error('boom'); got.push(r.answer) });" +
                "function report(){ SAL_getSign('got=' + got + ' ud=' + ud.platform) }")
        }
        // The view's renderer, read by reflection and driven by hand as in the other tests.
        val gl = ReflectionHelpers.getField<GLSurfaceView.Renderer>(view, "mRenderer")
        gl.onSurfaceCreated(null, null)
        gl.onSurfaceChanged(null, 720, 1280)
        fun frameAndReport() { gl.onDrawFrame(null); view.executeJS("report()") }
        // Answers the message from another thread; the answer reaches the script only through a
        // later frame.
        val answer = Thread { platform.message!!.callback(JSONObject().put("answer", 42)) }
        answer.start(); answer.join()
        view.executeJS("report()")
        // pause: the loop holds the answer back until resume
        view.onPause()
        repeat(3) { frameAndReport() }
        view.onResume()
        // The first frame after resume still reports no answer; it shows up in the report after
        // the second frame.
        frameAndReport()
        frameAndReport()
        // Seven entries: the message, then the direct report, three paused frames and the first
        // resumed frame without the answer, and 42 only after the second resumed frame.
        assertEquals(listOf("{\"type\":\"getDeviceAndUser\"}", "got= ud=TEST", "got= ud=TEST", "got= ud=TEST",
            "got= ud=TEST", "got= ud=TEST", "got=42 ud=TEST"), platform.seen)
        platform.seen.clear()
        // A failing answer makes the script callback throw; on the next frame the error reaches
        // errorCatch carrying the script's message.
        platform.message!!.callback(JSONObject().put("fail", true))
        gl.onDrawFrame(null)
        assertTrue(platform.seen.toString(), platform.seen.single().startsWith("error ") && "boom" in platform.seen[0])

        // stop has its effect on the next frame, which releases the resources.
        view.stop()
        gl.onDrawFrame(null)
        assertTrue(GlobalData.resourceReleased)
        // An answer after stop is queued in commonCBList, and the following frame leaves it there.
        platform.message!!.callback(null)
        gl.onDrawFrame(null)
        assertEquals(1, GlobalData.commonCBList.size)   // no second teardown empties it
        // After teardown, errors no longer reach the Platform: seen still holds only the earlier
        // error.
        SALInterface.getInstance().triggerErrorCatch("after")
        assertEquals(1, platform.seen.size)
    }
}
