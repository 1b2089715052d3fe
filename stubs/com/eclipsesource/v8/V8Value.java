// Stand-in for J2V8's V8Value (com.eclipsesource.v8): a handle to a script value, here a Rhino
// object. Only the members the engine calls. See V8.java.
package com.eclipsesource.v8;

public abstract class V8Value {
    protected V8 runtime;
    protected Object js;
    private boolean released;

    public V8 getRuntime() {
        return runtime;
    }

    public boolean isUndefined() {
        return js == org.mozilla.javascript.Undefined.instance;
    }

    /**
     * Gives the handle back, as J2V8 needs of every handle Java creates or is given; the script
     * value itself lives on. The runtime and undefined are no handles.
     */
    public void release() {
        if (!released && this != runtime && !isUndefined()) {
            released = true;
            runtime.handles--;
        }
    }

    /** Two handles are equal when they refer to the same script value. */
    @Override
    public boolean equals(Object o) {
        return o instanceof V8Value && ((V8Value) o).js == js;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(js);
    }
}
