// Stand-in for J2V8 (com.eclipsesource.v8, the V8 JavaScript runtime for Java), which the engine
// runs its game script in. J2V8 has no Arm Linux build, so this small replacement hands the work to
// Rhino (org.mozilla:rhino, pure Java, interpreted). Only the members the engine calls; values
// cross as J2V8 gives them: Integer/Double/Boolean/String, V8Object/V8Array/V8Function handles,
// and an undefined V8Object.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class V8 extends V8Object {
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            V8 runtime = (V8) cx.getThreadLocal(V8.class);
            if (runtime != null && runtime.terminated) {
                throw new Error("Script execution terminated");
            }
        }
    };

    private final V8Locker locker = new V8Locker();
    private final V8Object undefined = new V8Object(this, Undefined.instance);
    private volatile boolean terminated;
    long handles;

    private V8() {
        runtime = this;
        Context cx = enter();
        try {
            js = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    public V8Locker getLocker() {
        return locker;
    }

    public void executeVoidScript(String script) {
        Context cx = enter();
        try {
            terminated = false;
            cx.evaluateString(scope(), script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    /** Stops the script that is running now (checked every few thousand instructions). */
    public void terminateExecution() {
        terminated = true;
    }

    /** Like J2V8, only the thread that holds the locker may release the runtime. */
    public void release(boolean reportMemoryLeaks) {
        if (!locker.hasLock()) {
            throw new Error("Invalid V8 thread access: the locker is not held by " + Thread.currentThread().getName());
        }
        js = null;
    }

    public boolean isReleased() {
        return js == null;
    }

    /** The handles Java holds: created or handed out and not yet released. */
    public long getObjectReferenceCount() {
        return handles;
    }

    Context enter() {
        Context cx = FACTORY.enterContext();
        cx.putThreadLocal(V8.class, this);
        return cx;
    }

    Scriptable scope() {
        return (Scriptable) js;
    }

    Object toJava(Object v) {
        if (v instanceof Wrapper) {
            v = ((Wrapper) v).unwrap();
        }
        if (v == Undefined.instance || v == Undefined.SCRIPTABLE_UNDEFINED || v == Scriptable.NOT_FOUND) {
            return undefined;
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof Number && !(v instanceof Integer)) {
            double d = ((Number) v).doubleValue();
            return d == (int) d && !(d == 0 && 1 / d < 0) ? (Object) (int) d : (Object) d;
        }
        if (v instanceof Function) {
            return new V8Function(this, (Function) v);
        }
        if (v instanceof NativeArray) {
            return new V8Array(this, (NativeArray) v);
        }
        if (v == js) {
            return this;
        }
        if (v instanceof ScriptableObject) {
            return new V8Object(this, v);
        }
        return v;
    }

    Object toJS(Object v) {
        return v instanceof V8Value ? ((V8Value) v).js : v;
    }
}
