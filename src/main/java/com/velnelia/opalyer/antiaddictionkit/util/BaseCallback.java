package com.velnelia.opalyer.antiaddictionkit.util;

/**
 * Answer of a request whose BaseResult was taken apart: the data of a good answer, or the error.
 */
public interface BaseCallback<T> {
    void onSuccess(T data);

    void onFail(String errorCode, String errorMessage);
}
