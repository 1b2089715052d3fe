// Stand-in for J2V8's JavaCallback (com.eclipsesource.v8): Java code called as a script function.
// See V8.java.
package com.eclipsesource.v8;

public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
