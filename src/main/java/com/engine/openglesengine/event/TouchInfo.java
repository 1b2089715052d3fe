package com.engine.openglesengine.event;

/**
 * One queued touch (sequence mode): state and game coordinates.
 */
public class TouchInfo {
    public TouchTypeEnum state;
    public int x, y;

    public TouchInfo(TouchTypeEnum state, int x, int y) {
        this.state = state;
        this.x = x;
        this.y = y;
    }
}
