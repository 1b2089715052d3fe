// Stand-in for J2V8's V8Function (com.eclipsesource.v8): a script function, here a Rhino Function.
// Only the members the engine calls. See V8.java.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class V8Function extends V8Object {
    V8Function(V8 runtime, Function js) {
        super(runtime, js);
    }

    /** A script function whose calls go to the Java callback. */
    public V8Function(V8 runtime, JavaCallback callback) {
        this.runtime = runtime;
        runtime.handles++;
        BaseFunction f = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                NativeArray params = (NativeArray) cx.newArray(runtime.scope(), args);
                Object receiver = runtime.toJava(thisObj);
                V8Array parameters = new V8Array(runtime, params);
                Object result = callback.invoke(receiver instanceof V8Object ? (V8Object) receiver : runtime,
                        parameters);
                // Like J2V8, the handles the callback was given are released when it returns.
                parameters.release();
                if (receiver instanceof V8Object) {
                    ((V8Object) receiver).release();
                }
                return result == null ? org.mozilla.javascript.Undefined.instance : runtime.toJS(result);
            }
        };
        ScriptRuntime.setFunctionProtoAndParent(f, runtime.scope());
        js = f;
    }

    public Object call(V8Object receiver, V8Array parameters) {
        Context cx = runtime.enter();
        try {
            Scriptable thisObj = receiver == null ? runtime.scope() : (Scriptable) receiver.js;
            return runtime.toJava(((Function) js).call(cx, runtime.scope(), thisObj,
                    parameters == null ? new Object[0] : parameters.toArgs()));
        } finally {
            Context.exit();
        }
    }
}
