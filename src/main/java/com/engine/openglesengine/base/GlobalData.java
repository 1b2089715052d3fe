package com.engine.openglesengine.base;

import android.content.Context;

import com.eclipsesource.v8.V8Function;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.ElementGroup;
import com.engine.openglesengine.event.TouchCallback;
import com.engine.openglesengine.font.Font;
import com.engine.openglesengine.media.Audio;
import com.engine.openglesengine.network.DownloadTask;
import com.engine.openglesengine.network.NetworkTask;
import com.engine.openglesengine.tool.JSTimer;
import com.engine.openglesengine.tool.SaveFileTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Engine-wide state: the display tree, the per-frame queues the renderer drains, screen mapping,
 * flags and storage paths.
 */
public class GlobalData {
    /** Per-frame queues, drained by MyRender on the GL thread. */
    public static List<BaseObject> objDestroyList = new ArrayList<>();
    public static List<BaseObject> objActionCBList = new ArrayList<>();
    // Filled from any thread (platform answers), so it is synchronized.
    public static List<CallbackObj> commonCBList = Collections.synchronizedList(new ArrayList<>());
    public static List<Audio> audioCBList = new ArrayList<>();
    public static List<SaveFileTask> saveCBList = new ArrayList<>();
    public static List<JSTimer> timerList = new ArrayList<>();
    public static List<JSTimer> timerDestroyList = new ArrayList<>();
    public static List<Font> fontList = new ArrayList<>();
    public static List<NetworkTask> networkList = new ArrayList<>();
    public static List<TouchCallback> touchCBList = new ArrayList<>();

    /** Root of the display tree. */
    public static ElementGroup eg = new ElementGroup();

    /**
     * Pause/resume handshake: MySurfaceView sets 1 on pause and 2 on resume; the renderer calls
     * interruptObj (a script function) with true/false and raises interruptFrameCount on pause,
     * which MySurfaceView lowers again on resume.
     */
    public static volatile int interruptStatus = 0;
    public static V8Function interruptObj = null;
    public static volatile int interruptFrameCount = 0;
    public static volatile boolean stopEngine = false;
    public static boolean resourceReleased = false;
    public static boolean hasButtonActive = false;
    public static boolean showDebug = false;
    public static Context context;

    /** Game resolution; 0 takes the screen size at the first resizeScreen. */
    public static int gameWidth = 0, gameHeight = 0;
    public static int globalOffsetX = 0, globalOffsetY = 0;
    public static float globalZoom = 1;
    public static int screenWidth = 0, screenHeight = 0;
    /** Frames per second for frame-based animation (baseOnTime false). */
    public static int FPS = 60;
    public static boolean baseOnTime = true;

    public static boolean enableTouchSequence = false;
    public static boolean enableSaveThread = false;
    public static boolean commonFromAssets = false;
    public static boolean enableMultiThread = false;
    public static boolean enableRedirect = false;
    /** Downloaded resources are stored encrypted (EngineEncryption). */
    public static boolean enableEncrypt = false;

    public static int MAX_THREAD_NUM = 4;
    public static int UNIT_DOWN_STREAM_SIZE = 64 * 1024;
    public static int MAX_DOWN_BYTE_SIZE = 1024 * 1024;

    /** Storage roots, each ending with "/". commonResPath empty: common resources go to resPath. */
    public static String resPath = "";
    public static String savePath = "";
    public static String commonResPath = "";

    /**
     * Empties every queue and drops the interrupt handler, whose runtime is being replaced.
     */
    public static void clearAllTask() {
        objDestroyList.clear();
        objActionCBList.clear();
        commonCBList.clear();
        audioCBList.clear();
        saveCBList.clear();
        timerList.clear();
        timerDestroyList.clear();
        fontList.clear();
        networkList.clear();
        touchCBList.clear();
        interruptObj = null;
        interruptStatus = 0;
        interruptFrameCount = 0;
    }

    public static String getErrorInfo(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Letterboxes the game in the screen: the largest zoom that fits, centred.
     */
    public static void resizeScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (gameWidth <= 0 || gameHeight <= 0) {
            gameWidth = width;
            gameHeight = height;
        }
        globalZoom = Math.min(width / (float) gameWidth, height / (float) gameHeight);
        globalOffsetX = (int) ((width - gameWidth * globalZoom) / 2);
        globalOffsetY = (int) ((height - gameHeight * globalZoom) / 2);
    }

    /**
     * The script's per-frame step. The script runs its work through timers and callbacks, which
     * the renderer has already run this frame; the script API names no main-loop function to
     * call here.
     */
    public static void globalUpdate() {
    }

    /**
     * Queues a download; the renderer runs it and the callback gets {"process": done/total}.
     * saveType 0 and 1 are resources (0 the common store), 2 fonts.
     */
    public static void downloadRes(String[] urls, JSCallback cb, int saveType) {
        networkList.add(new DownloadTask(urls, cb, enableEncrypt, saveType));
    }

    public static byte[] createByteArray(int size) {
        return new byte[size];
    }
}
