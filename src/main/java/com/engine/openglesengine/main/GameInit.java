package com.engine.openglesengine.main;

/**
 * Runs on the GL thread at the end of every onSurfaceCreated, once the new script runtime is up.
 */
public interface GameInit {
    void init();
}
