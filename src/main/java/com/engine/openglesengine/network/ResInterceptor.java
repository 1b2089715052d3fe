package com.engine.openglesengine.network;

import d.b0;
import d.u;

import java.io.IOException;

/**
 * Passes every request through unchanged. It is attached only when GlobalData.enableRedirect is
 * set.
 */
public class ResInterceptor implements u {

    public b0 intercept(u.a chain) throws IOException {
        return chain.proceed(chain.request());
    }

}
