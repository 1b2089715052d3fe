// Stand-in for J2V8's V8Array (com.eclipsesource.v8): a script array, here a Rhino NativeArray.
// Only the members the engine calls. See V8.java.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

/**
 * Unlike J2V8, no method here checks that the array is unreleased or that the caller holds the
 * locker.
 */
public class V8Array extends V8Object {
    V8Array(V8 runtime, NativeArray js) {
        super(runtime, js);
    }

    public V8Array(V8 runtime) {
        this.runtime = runtime;
        runtime.handles++;
        Context cx = runtime.enter();
        try {
            js = cx.newArray(runtime.scope(), 0);
        } finally {
            Context.exit();
        }
    }

    public int length() {
        return (int) ((NativeArray) js).getLength();
    }

    public Object get(int index) {
        NativeArray a = (NativeArray) js;
        return runtime.toJava(a.get(index, a));
    }

    public V8Array push(Object value) {
        NativeArray a = (NativeArray) js;
        a.put(length(), a, runtime.toJS(value));
        return this;
    }

    Object[] toArgs() {
        Object[] args = new Object[length()];
        NativeArray a = (NativeArray) js;
        for (int i = 0; i < args.length; i++) {
            args[i] = a.get(i, a);
        }
        return args;
    }
}
