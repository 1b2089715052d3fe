package com.engine.openglesengine.base;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;

import org.json.JSONObject;

/**
 * One answer for a script function, queued on GlobalData.commonCBList and run by the renderer on
 * the GL thread.
 */
public class CallbackObj {
    private final V8Function func;
    private final JSONObject data;

    public CallbackObj(V8Function func, JSONObject data) {
        this.func = func;
        this.data = data;
    }

    /**
     * The data reaches the function as a script object; null data calls it without arguments. A
     * function of an earlier runtime (the surface was recreated since) is dropped.
     */
    public void execute(V8 runtime) {
        if (runtime == null || func.getRuntime() != runtime) {
            return;
        }
        V8Array params = new V8Array(runtime);
        if (data != null) {
            params.push(runtime.getObject("JSON").executeFunction("parse", new V8Array(runtime).push(data.toString())));
        }
        func.call(runtime, params);
    }
}
