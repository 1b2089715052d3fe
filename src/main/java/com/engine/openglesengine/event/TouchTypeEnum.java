package com.engine.openglesengine.event;

/**
 * Touch states as TouchObject dispatches them.
 */
public enum TouchTypeEnum {
    touchNone, touchDown, touchMove, touchEnter, touchUp, click, touchCancel, touchHold
}
