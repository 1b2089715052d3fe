// Stand-in for J2V8's V8Locker (com.eclipsesource.v8): which thread may use the runtime. The
// creating thread holds it; another thread can take it only after it has been released.
package com.eclipsesource.v8;

public class V8Locker {
    private Thread thread = Thread.currentThread();

    public synchronized void acquire() {
        if (thread != null && thread != Thread.currentThread()) {
            throw new Error("Invalid V8 thread access: the locker is held by " + thread.getName());
        }
        thread = Thread.currentThread();
    }

    public synchronized boolean hasLock() {
        return thread == Thread.currentThread();
    }

    public synchronized void release() {
        thread = null;
    }
}
