package com.engine.openglesengine.event;

/**
 * A touch handler call deferred to GlobalData.touchCBList, run after the dispatch pass.
 */
public class TouchCallback {
    private final CallbackInfo info;
    private final int x, y;

    public TouchCallback(CallbackInfo info, int x, int y) {
        this.info = info;
        this.x = x;
        this.y = y;
    }

    public void Invoke() {
        info.Invoke(x, y);
    }
}
