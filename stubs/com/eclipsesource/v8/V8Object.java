// Stand-in for J2V8's V8Object (com.eclipsesource.v8): a script object, here a Rhino Scriptable.
// Only the members the engine calls. See V8.java.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Unlike J2V8, no method here checks that the object is unreleased or that the calling thread
 * holds the runtime's locker.
 */
public class V8Object extends V8Value {
    V8Object() {
    }

    V8Object(V8 runtime, Object js) {
        this.runtime = runtime;
        this.js = js;
        if (!isUndefined()) {
            runtime.handles++;
        }
    }

    public V8Object(V8 runtime) {
        this.runtime = runtime;
        runtime.handles++;
        Context cx = runtime.enter();
        try {
            js = cx.newObject(runtime.scope());
        } finally {
            Context.exit();
        }
    }

    public V8Object add(String key, int value) {
        ScriptableObject.putProperty((Scriptable) js, key, value);
        return this;
    }

    public Object get(String key) {
        return runtime.toJava(ScriptableObject.getProperty((Scriptable) js, key));
    }

    public V8Object getObject(String key) {
        Object v = get(key);
        return v instanceof V8Object ? (V8Object) v : null;
    }

    /** Calls the function stored under name with this object as receiver. */
    public Object executeFunction(String name, V8Array parameters) {
        Context cx = runtime.enter();
        try {
            Function f = (Function) ScriptableObject.getProperty((Scriptable) js, name);
            return runtime.toJava(f.call(cx, runtime.scope(), (Scriptable) js, parameters.toArgs()));
        } finally {
            Context.exit();
        }
    }

    public V8Object registerJavaMethod(JavaCallback callback, String jsFunctionName) {
        V8Function function = new V8Function(runtime, callback);
        ScriptableObject.putProperty((Scriptable) js, jsFunctionName, function.js);
        function.release();
        return this;
    }
}
