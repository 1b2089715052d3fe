/*
 * Wraps a V8 JavaScript function with an optional leading argument and a receiver, and calls it
 * with touch coordinates. Every V8 handle it creates for a call is released after the call
 * returns.
 */
package com.engine.openglesengine.event;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

public class CallbackInfo {

    private V8Function callback = null;
    private Object param = null;
    private V8Object caller = null;

    public CallbackInfo(V8Function mcallback, Object mparam, V8Object mcaller) {
        this.callback=mcallback;
        this.param=mparam;
        if (mcaller != null) {
            this.caller=mcaller;
        } else {
            // With no caller given, the function's runtime becomes the receiver, so mcallback must
            // not be null in that case.
            this.caller=mcallback.getRuntime();
        }
    }

    public boolean Equals(V8Function mCallback) {
        return (this.callback.equals(mCallback));
    }

    public void Invoke(int x,int y) {
        if (this.callback != null) {
            V8Array params = new V8Array(this.callback.getRuntime());
            // A null param, or an undefined V8Object, is left out, so the point object becomes the
            // only argument.
            if(this.param != null && !( this.param instanceof V8Object && ((V8Object) this.param).isUndefined())) {
                params.push(this.param);
            }

            V8Object touchPos = new V8Object(this.callback.getRuntime());
            touchPos.add("x", x);
            touchPos.add("y", y);

            params.push(touchPos);
            // Arguments arrive as (param, {x, y}) or as just ({x, y}); a V8 result is released
            // because nothing keeps it.
            Object result = this.callback.call(this.caller, params);
            params.release();
            touchPos.release();
            if (result instanceof V8Value) {
                ((V8Value) result).release();
            }
        }
    }

    public void destroy() {
        this.callback = null;
        this.param = null;
        this.caller = null;
    }
}
