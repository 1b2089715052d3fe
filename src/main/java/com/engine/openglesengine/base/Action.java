package com.engine.openglesengine.base;

/**
 * One animation step for BaseObject.runAction. type: 0 move to (targetX, targetY), 1 scale to
 * (targetX, targetY), 2 rotate to angle around the centre offsets (targetX, targetY) (0~1, loop
 * repeats), 3 fade to opacity, 4 actionList at the same time, 5 actionList in order. duration in ms.
 */
public class Action {
    public int type;
    public float targetX, targetY;
    public int duration;
    public int angle;
    public boolean loop;
    public float opacity;
    public Action[] actionList;
}
