/*
 * A one-argument task, the counterpart of Func0, with no result.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface Func1<T> {
    void call(T t);
}
