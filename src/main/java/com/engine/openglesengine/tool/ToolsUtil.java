package com.engine.openglesengine.tool;

/**
 * Geometry helpers.
 */
public class ToolsUtil {
    private static final ToolsUtil instance = new ToolsUtil();

    public static ToolsUtil getInstance() {
        return instance;
    }

    /**
     * X of the point (px, py) turned clockwise on screen (y down) by angle degrees around (cx, cy).
     */
    public float getClockwisePointX(float px, float py, float cx, float cy, float angle) {
        double radians = Math.toRadians(angle);
        return (float) (cx + (px - cx) * Math.cos(radians) - (py - cy) * Math.sin(radians));
    }

    public float getClockwisePointY(float px, float py, float cx, float cy, float angle) {
        double radians = Math.toRadians(angle);
        return (float) (cy + (px - cx) * Math.sin(radians) + (py - cy) * Math.cos(radians));
    }
}
