package com.engine.openglesengine.base;

import org.json.JSONObject;

/**
 * Delivers a result to whoever asked for it; data may be null ("no data"). One that wraps a script
 * function only queues the call (CallbackObj on GlobalData.commonCBList), so it may be called from
 * any thread.
 */
public interface JSCallback {
    void callback(JSONObject data);
}
