package com.engine.openglesengine.main;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.event.TouchObject;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GLES 2 surface: MyRender does the frames, touches go to TouchObject, pause/resume
 * go to the script's interrupt handler through GlobalData.interruptStatus.
 */
public class MySurfaceView extends GLSurfaceView {
    private final MyRender render;
    private volatile Thread glThread;

    public MySurfaceView(Context context, GameInit gameInit) {
        super(context);
        GlobalData.context = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        GlobalData.screenWidth = dm.widthPixels;
        GlobalData.screenHeight = dm.heightPixels;
        render = new MyRender(gameInit);
        setEGLContextClientVersion(2);
        // Notes the GL thread, so that executeJS knows when it may run at once.
        setRenderer(new Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                glThread = Thread.currentThread();
                render.onSurfaceCreated(gl, config);
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                render.onSurfaceChanged(gl, width, height);
            }

            public void onDrawFrame(GL10 gl) {
                render.onDrawFrame(gl);
            }
        });
    }

    /**
     * Runs the script on the GL thread: at once when called there, else queued for it.
     */
    public void executeJS(final String js) {
        if (Thread.currentThread() == glThread) {
            render.executeJS(js);
        } else {
            queueEvent(new Runnable() {
                public void run() {
                    render.executeJS(js);
                }
            });
        }
    }

    /**
     * The next frame tears the engine down (once).
     */
    public void stop() {
        GlobalData.stopEngine = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return TouchObject.getInstance().AddTouch(event);
    }

    @Override
    public void onPause() {
        GlobalData.interruptStatus = 1;
        super.onPause();
    }

    /**
     * Frames start again: a pause the renderer handled is answered with a resume; one it never
     * saw is dropped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (GlobalData.interruptFrameCount > 0) {
            GlobalData.interruptFrameCount = 0;
            GlobalData.interruptStatus = 2;
        } else {
            GlobalData.interruptStatus = 0;
        }
    }
}
