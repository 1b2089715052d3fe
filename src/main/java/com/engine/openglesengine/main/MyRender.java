/*
 * Drives the engine from GLSurfaceView's render thread. onSurfaceCreated builds a fresh V8 runtime
 * and engine state, onSurfaceChanged rescales the viewport, and onDrawFrame runs one frame. A
 * frame handles any pending interrupt, dispatches touch, runs queued action callbacks and destroys
 * queued objects. It then updates timers, fonts, network tasks and elements, draws if a refresh is
 * needed, drains activity, audio and save callbacks, updates textures and refreshes the debug
 * overlay. Most shared state lives in GlobalData lists that other code fills and these methods
 * drain. Once stopEngine is set, the next frame tears down the runtime and resources once, and
 * later frames do nothing.
 */
package com.engine.openglesengine.main;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.engine.openglesengine.base.CallbackObj;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.TextField;
import com.engine.openglesengine.event.TouchObject;
import com.engine.openglesengine.font.Font;
import com.engine.openglesengine.media.Audio;
import com.engine.openglesengine.network.DownloadTask;
import com.engine.openglesengine.network.NetworkTask;
import com.engine.openglesengine.network.ResManager;
import com.engine.openglesengine.tool.AssetsUtils;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.JSTimer;
import com.engine.openglesengine.tool.SaveFileTask;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.sal.SALInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public class MyRender implements GLSurfaceView.Renderer {
    private V8 jsRuntime;
    private GameInit gameInit;
    private Timer fpsTimer;
    private long frameStart;
    private TextField info;
    /**
     * Scratch list reused by updateTimer on every frame.
     */
    private List<JSTimer> timerToDestroy;
    private boolean curDebug;
    /**
     * Set every second by the fpsTimer thread and consumed by updateDebug on the render thread.
     */
    private boolean needResetDebug;
    /**
     * Per-stage counters. Slot 0 counts frames, slots 1 to 13 accumulate milliseconds per stage,
     * and updateDebug zeroes them when it shows them. Placeholder %n in debugTxt shows slot n - 1.
     */
    private int[] debugInfo;
    private String debugTxt;

    public MyRender(GameInit gameInit) {
        this.gameInit = gameInit;
        frameStart = 0;
        timerToDestroy = new ArrayList<>();
        curDebug = false;
        needResetDebug = false;
        debugInfo = new int[15];
        debugTxt = "FPS: %1\nswap buffer: %2\nexit: %3\ninterrupt: %4\ntouch: %5\naction call back: %6\nglobal update: %7\nglobal draw: %8\njs main loop: %9\ndestroy obj: %10\naudio call back: %11\nsave call back: %12\nupdate texture: %13\nupdate debug: %14";
    }

    /**
     * Returns true when an interrupt was handled, telling onDrawFrame to skip the rest of the
     * frame. Status 1 calls the JS handler with true, then releases the V8 locker and bumps
     * interruptFrameCount, and onDrawFrame returns early while that count stays above zero. Status
     * 2 reacquires the locker before calling the handler with false.
     */
    private boolean checkInterrupt() {
        if (GlobalData.interruptStatus == 0) {
            return false;
        } else {
            if (GlobalData.interruptStatus == 2) {
                jsRuntime.getLocker().acquire();
            }
            if (GlobalData.interruptObj != null) {
                V8Array params = new V8Array(jsRuntime).push(GlobalData.interruptStatus == 1);
                Object result = GlobalData.interruptObj.call(GlobalData.interruptObj, params);
                // The parameter array and any V8 result are native handles and are released here.
                params.release();
                if (result instanceof V8Value) {
                    ((V8Value) result).release();
                }
            }
            if (GlobalData.interruptStatus == 1) {
                jsRuntime.getLocker().release();
                GlobalData.interruptFrameCount += 1;
            }
            GlobalData.interruptStatus = 0;
            return true;
        }
    }

    private void closeDebug(){
        if(fpsTimer != null){
            fpsTimer.cancel();
            fpsTimer = null;
        }
        if(info != null) {
            info.destroy();
            info = null;
        }
    }

    private void destroyObject() {
        if(GlobalData.objDestroyList != null && GlobalData.objDestroyList.size() > 0) {
            for(int i = 0; i < GlobalData.objDestroyList.size(); i++) {
                BaseObject obj = GlobalData.objDestroyList.get(i);
                GlobalData.eg.destroyElement(obj);
            }
            GlobalData.objDestroyList.clear();
        }
    }

    private void globalDraw() {
        if(GlobalData.eg.needRefresh()) {
            // Clears and redraws only when the element manager reports a change; otherwise nothing
            // is cleared or drawn this frame.
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // The viewport is the game size scaled by zoom, placed at the global offset. For
            // example, a width of 720 at zoom 1.5 covers 1080 pixels.
            GLES20.glViewport(GlobalData.globalOffsetX, GlobalData.globalOffsetY, (int)(GlobalData.gameWidth * GlobalData.globalZoom), (int)(GlobalData.gameHeight * GlobalData.globalZoom));
            GlobalData.eg.draw();
        }
    }

    private void globalUpdate() {
        // Timers run before fonts, network tasks and the element update, so their effects reach
        // the element update in the same frame.
        updateTimer();
        updateFont();
        updateResDown();
        GlobalData.eg.update();
    }

    private void openDebug(){
        info = new TextField(false, false);
        info.setTextFontSize(24, 0);
        info.setTextColor(0xffff0000);
        fpsTimer = new Timer();
        // Runs on a java.util.Timer thread every 1000 ms, starting at once. It only raises a flag
        // and leaves the overlay work to the render thread.
        fpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                needResetDebug = true;
            }
        }, 0, 1000);

    }

    private void updateActionCallback() {
        // Iterates by index and clears afterwards, so objects queued by a callback during the loop
        // also run now and are then cleared.
        if(GlobalData.objActionCBList != null && GlobalData.objActionCBList.size() > 0) {
            for(int i = 0; i < GlobalData.objActionCBList.size(); i++) {
                BaseObject obj = GlobalData.objActionCBList.get(i);
                obj.executeActionCallback();
            }
            GlobalData.objActionCBList.clear();
        }
    }

    private void updateActivityCallback() {
        if(GlobalData.commonCBList == null) {
            return;
        }
        // The size is taken first and items come off the front, so callbacks queued while these
        // run wait, in order, for the next frame.
        int l = GlobalData.commonCBList.size();
        for(int i = 0; i < l; i++) {
            CallbackObj cb = GlobalData.commonCBList.remove(0);
            cb.execute(jsRuntime);
        }
    }

    private void updateAudioCallback() {
        if(GlobalData.audioCBList != null && GlobalData.audioCBList.size() > 0) {
            List<Audio> completeList = null;
            for(int i = 0; i < GlobalData.audioCBList.size(); i++) {
                Audio audio = GlobalData.audioCBList.get(i);
                if(audio.isFinish()) {
                    if(completeList == null) {
                        completeList = new ArrayList<>();
                    }
                    completeList.add(audio);
                }
            }
            if(completeList == null) {
                return;
            }
            else {
                // Finished entries are removed before any callback runs, so a callback sees the
                // list without them.
                for(int i = 0; i < completeList.size(); i++) {
                    Audio a = completeList.get(i);
                    GlobalData.audioCBList.remove(a);
                }
                for(int i = 0; i < completeList.size(); i++) {
                    completeList.get(i).executeCompleteCB();
                }
            }
        }
    }

    private void updateDebug() {
        // Opens or closes the overlay when GlobalData.showDebug changes. curDebug also gates the
        // timing code in onDrawFrame.
        if(GlobalData.showDebug && !curDebug){
            curDebug = true;
            openDebug();
        }
        else if(!GlobalData.showDebug && curDebug){
            curDebug = false;
            closeDebug();
        }
        if(info == null) {
            return;
        }
        if(needResetDebug){
            needResetDebug = false;
            String txt = debugTxt;
            // Replacing from the highest placeholder down keeps %1 from matching the start of %10
            // to %14. Replacing %1 first would turn %12 into slot 0's value followed by 2.
            for(int i = debugInfo.length - 1; i >= 0; i--){
                txt = txt.replaceAll("%" + (i + 1), "" + debugInfo[i]);
                debugInfo[i] = 0;
            }
            info.setShowText(txt);
        }
        info.update();
        info.draw();
    }

    private void updateFont() {
        if(GlobalData.fontList == null) {
            return;
        }
        int l = GlobalData.fontList.size();
        if(l > 0) {
            for(int i = 0; i < l; i++) {
                Font font = GlobalData.fontList.get(i);
                if (font != null)
                    font.update();
            }
            // Removes fonts that finished loading. The index advances only when nothing was
            // removed, so the element shifted into slot i is checked too.
            for (int i = 0; i < GlobalData.fontList.size();) {
                if (GlobalData.fontList.get(i).isLoadFinish()) {
                    GlobalData.fontList.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    private void updateResDown() {
        int l = GlobalData.networkList.size();
        if(l <= 0) {
            return;
        }
        List<Integer> invalidIndexList = new ArrayList<>();
        boolean downloadInProgress = false;
        for(int i = 0; i < l; i++) {
            NetworkTask task = GlobalData.networkList.get(i);
            // Each task's callback runs every frame until the task finishes. Only the first
            // unfinished DownloadTask in the list has execute called this frame.
            task.executeCallback();
            if(task.finish()) {
                invalidIndexList.add(i);
                continue;
            }
            if(task instanceof DownloadTask && !downloadInProgress) {
                task.execute();
                downloadInProgress = true;
            }
        }
        for(int i = invalidIndexList.size() - 1; i >= 0; i--) {
            // Indexes are removed from highest to lowest so earlier removals do not shift later
            // ones. The int cast picks remove(int index) instead of remove(Object), which would
            // look for an Integer in the list.
            GlobalData.networkList.remove((int)invalidIndexList.get(i));
        }
    }

    private void updateSaveCallback() {
        // Completed saves are reported only while the save thread is enabled.
        if (!GlobalData.enableSaveThread) {
            return;
        }
        if(GlobalData.saveCBList == null || GlobalData.saveCBList.size() <= 0) {
            return;
        }
        List<SaveFileTask> completeList = null;
        for(int i = 0; i < GlobalData.saveCBList.size(); i++) {
            SaveFileTask task = GlobalData.saveCBList.get(i);
            if(task.finish()) {
                if(completeList == null) {
                    completeList = new ArrayList<>();
                }
                completeList.add(task);
            }
        }
        if(completeList == null) {
            return;
        }
        else {
            for(int i = 0; i < completeList.size(); i++) {
                SaveFileTask task = completeList.get(i);
                GlobalData.saveCBList.remove(task);
            }
            for(int i = 0; i < completeList.size(); i++) {
                completeList.get(i).executeCallBack();
            }
        }
    }

    private void updateTimer() {
        int l = GlobalData.timerList.size();
        if(l <= 0) {
            return;
        }
        timerToDestroy.clear();
        JSTimer timer;
        for(int i = 0; i < l; i++) {
            timer = GlobalData.timerList.get(i);
            // A timer already marked for destruction is not updated; the others are updated and
            // collected once finished. Only the l timers present at the start are visited, so
            // timers added during an update wait for the next frame.
            if(GlobalData.timerDestroyList.contains(timer)) {
                timerToDestroy.add(timer);
            }
            else {
                timer.update();
                if(timer.finish()) {
                    timerToDestroy.add(timer);
                }
            }
        }
        // The second pass catches timers that a later timer's update marked for destruction after
        // their own turn in the first loop.
        for(int i = 0; i < l; i++) {
            timer = GlobalData.timerList.get(i);
            if(GlobalData.timerDestroyList.contains(timer) && !timerToDestroy.contains(timer)) {
                timerToDestroy.add(timer);
            }
        }
        for(int i = 0; i < timerToDestroy.size(); i++) {
            timer = timerToDestroy.get(i);
            timer.destroy();
            GlobalData.timerList.remove(timer);
        }
        GlobalData.timerDestroyList.clear();
    }

    public V8Function createV8Function(JSCallback cb) {
        // Wraps a Java callback as a JS function. The first JS argument is stored under "param" in
        // a JSONObject, a failure there is printed and the callback still runs, and the JS caller
        // gets null back.
        return new V8Function(jsRuntime, new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("param", parameters.get(0));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                cb.callback(obj);
                return null;
            }
        });
    }

    public void executeJS(String js) {
        // jsRuntime exists only after onSurfaceCreated and is null again after the stop path in
        // onDrawFrame.
        jsRuntime.executeVoidScript(js);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // While an interrupt pause is in effect, each frame does nothing at all.
        if(GlobalData.interruptFrameCount > 0) {
            return;
        }
        if(curDebug) {
            debugInfo[0]++;
            // Adds the time since the previous frame's last stage mark, shown as swap buffer. The
            // first frame adds nothing because frameStart is still 0.
            debugInfo[1] += frameStart == 0 ? 0 : (System.currentTimeMillis() - frameStart);
            frameStart = System.currentTimeMillis();
        }
        if(GlobalData.stopEngine) {
            // Teardown runs once: resourceReleased makes later frames return at once until
            // onSurfaceCreated resets both flags.
            if(!GlobalData.resourceReleased) {
                if(GlobalData.interruptObj != null) {
                    GlobalData.interruptObj.call(GlobalData.interruptObj, new V8Array(jsRuntime).push(true));
                }
                GlobalData.clearAllTask();
                if(jsRuntime != null) {
                    jsRuntime.terminateExecution();
                    jsRuntime.release(false);
                    jsRuntime = null;
                }
                releaseTexture();
                SALInterface.getInstance().destroy();
                AssetsUtils.getInstance().destroy();
                System.gc();
                GlobalData.resourceReleased = true;
            }
            return;
        }

        // Each stamp adds the time since the previous mark to that stage's slot and restarts the
        // mark. Slot indexes follow debugTxt, not the call order; for example, destroyObject goes
        // to slot 9.
        if (curDebug) {
            debugInfo[2] += System.currentTimeMillis() - frameStart;
            frameStart = System.currentTimeMillis();
        }
        try {
            if (checkInterrupt()) {
                return;
            }

            GlobalData.hasButtonActive = false;
            if (curDebug) {
                debugInfo[3] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            TouchObject.getInstance().UpdateTouch();

            if (curDebug) {
                debugInfo[4] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            updateActionCallback();

            if (curDebug) {
                debugInfo[5] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            destroyObject();

            if (curDebug) {
                debugInfo[9] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            globalUpdate();

            if (curDebug) {
                debugInfo[6] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            globalDraw();

            if (curDebug) {
                debugInfo[7] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            // The time for GlobalData.globalUpdate and the activity callbacks is recorded together
            // in slot 8.
            GlobalData.globalUpdate();
            updateActivityCallback();
            if (curDebug) {
                debugInfo[8] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            updateAudioCallback();

            if (curDebug) {
                debugInfo[10] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            updateSaveCallback();

            if (curDebug) {
                debugInfo[11] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            TextureUtil.getInstance().updateTexture();

            if (curDebug) {
                debugInfo[12] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            updateDebug();

            if (curDebug) {
                debugInfo[13] += System.currentTimeMillis() - frameStart;
                frameStart = System.currentTimeMillis();
            }
            if (curDebug) {
                debugInfo[14] = GlobalData.eg.getTotalElementCount();
            }
        }
        catch(Throwable e) {
            SALInterface.getInstance().triggerErrorCatch(GlobalData.getErrorInfo(e));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GlobalData.resizeScreen(width, height);
        // Same viewport as globalDraw, applied right after GlobalData recomputes the scale and
        // offsets.
        GLES20.glViewport(GlobalData.globalOffsetX, GlobalData.globalOffsetY, (int)(GlobalData.gameWidth * GlobalData.globalZoom), (int)(GlobalData.gameHeight * GlobalData.globalZoom));
    }

    /**
     * Runs on first creation and whenever the surface is recreated. It clears queued tasks and
     * textures and releases the runtime it replaces (taking back the locker a pause gave up), then
     * starts a new V8 runtime and engine state before gameInit runs.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            GlobalData.clearAllTask();
            releaseTexture();
            if (jsRuntime != null) {
                jsRuntime.getLocker().acquire();
                jsRuntime.terminateExecution();
                jsRuntime.release(false);
            }
            jsRuntime = V8.createV8Runtime();
            SALInterface.getInstance().init(jsRuntime);
            // Clearing both flags lets the new runtime run after a stop and lets a later stop tear
            // it down again.
            GlobalData.stopEngine = false;
            GlobalData.resourceReleased = false;
            AssetsUtils.getInstance().destroy();
            TextureUtil.getInstance().init();
            ResManager.getInstance();
            GLES20.glClearColor(0, 0, 0, 0);
            if (this.gameInit != null) {
                this.gameInit.init();
            }
        }
        catch(Throwable e) {
            SALInterface.getInstance().triggerErrorCatch(GlobalData.getErrorInfo(e));
        }
    }

    /**
     * Also closes the debug overlay, which updateDebug opens again while showDebug is on.
     */
    public void releaseTexture() {
        closeDebug();
        curDebug = false;
        GlobalData.eg.releaseTexture();
        TextureUtil.getInstance().release();
        FileUtil.getInstance().release();
    }
}
