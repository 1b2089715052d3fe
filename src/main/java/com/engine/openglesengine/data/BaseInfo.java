package com.engine.openglesengine.data;

/**
 * Position and scale of an element.
 */
public class BaseInfo {
    public float x, y, zoomX, zoomY;

    public BaseInfo(float x, float y, float zoomX, float zoomY) {
        this.x = x;
        this.y = y;
        this.zoomX = zoomX;
        this.zoomY = zoomY;
    }
}
