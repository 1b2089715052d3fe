package com.velnelia.opalyer.antiaddictionkit.util;

/**
 * Answer of a request made by HttpUtil, delivered on the UI thread.
 */
public interface NetCallback<T> {
    void onStart();

    void onNext(T t);

    void onError(Exception e);
}
