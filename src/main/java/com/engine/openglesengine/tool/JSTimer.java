package com.engine.openglesengine.tool;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;

/**
 * A script timer in GlobalData.timerList: calls its function once delay ms have passed, then
 * again every delay ms when it loops. The renderer updates it every frame.
 */
public class JSTimer {
    private V8Function func;
    private final int delay;
    private final boolean loop;
    private long start;
    private boolean done;

    public JSTimer(V8Function func, int delay, boolean loop) {
        this.func = func;
        this.delay = delay;
        this.loop = loop;
        this.start = System.currentTimeMillis();
    }

    public void update() {
        long now = System.currentTimeMillis();
        if (done || func == null || now - start < delay) {
            return;
        }
        start = now;
        done = !loop;
        func.call(func.getRuntime(), new V8Array(func.getRuntime()));
    }

    /**
     * True once a one-shot timer has fired.
     */
    public boolean finish() {
        return done;
    }

    public void destroy() {
        func = null;
        done = true;
    }
}
