/*
 * Passes each request down the OkHttp chain unchanged and returns the response as is.
 */
package com.engine.openglesengine.network;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public class ResInterceptor implements Interceptor {

    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

}
