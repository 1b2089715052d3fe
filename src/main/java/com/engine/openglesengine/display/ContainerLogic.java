package com.engine.openglesengine.display;

/**
 * A logical group: its children are placed, scaled and faded in its own space (see
 * BaseObject.getBaseInfo, getScaleX, getOpacity).
 */
public class ContainerLogic extends Container {
}
