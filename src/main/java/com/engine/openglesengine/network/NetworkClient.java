package com.engine.openglesengine.network;

import com.engine.openglesengine.base.GlobalData;

import d.a0;
import d.v;
import d.w;
import d.z;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class NetworkClient {

    private static NetworkClient instance;

    private w client;

    private final v MEDIA_TYPE_COMMON = v.c("application/x-www-form-urlencoded; charset=utf-8");
    private final v MEDIA_TYPE_JSON = v.c("application/json; charset=utf-8");

    private String protocol = "http:";

    private NetworkClient() {
    }

    public static NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }

    /**
     * Headers are added in map iteration order; a null map adds none.
     */
    public z.a getBuilder(String url, HashMap<String,String> headers) {
        z.a builder = new z.a();
        builder.h(url);
        if(headers != null) {
            Iterator<String> it = headers.keySet().iterator();
            String key;
            while(it.hasNext()){
                key = it.next();
                builder.a(key, headers.get(key));
            }
        }
        return builder;
    }

    /**
     * Built lazily from createBuilder unless initClient has already set a client.
     */
    public w getClient() {
        if (client == null) {
            client = createBuilder().b();
        }
        return client;
    }

    /**
     * Values are URL-encoded as UTF-8, keys are not. Example: {k="a b"} gives "k=a+b". An entry
     * whose encoding throws, such as a null value, is left out.
     */
    public String getParamContent(HashMap<String, String> map) {
        if (map == null) return "";
        StringBuffer p = new StringBuffer();
        Iterator<String> it = map.keySet().iterator();
        String key;
        String value;
        while (it.hasNext()) {
            try {
                key = it.next();
                value = URLEncoder.encode(map.get(key), "utf-8");
                if (p.length() > 0) {
                    p.append("&");
                }
                p.append(key + "=" + value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p.toString();
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * format 1 selects JSON; anything else selects form encoding. A param that is neither String
     * nor HashMap gives a null body.
     */
    public a0 getRequestBody(Object param, int format){
        v type = MEDIA_TYPE_COMMON;
        if(format == 1){
            type = MEDIA_TYPE_JSON;
        }
        a0 body = null;
        if (param instanceof String) {
            body = a0.c(type, (String) param);
        } else if (param instanceof HashMap) {
            body = a0.c(type, getParamContent((HashMap) param));
        }
        return body;
    }

    /**
     * Without a factory or a verifier, a plain w is used and protocol stays "http:". Calling this
     * after getClient replaces the cached client.
     */
    public void initClient(SSLSocketFactory factory, X509TrustManager trustManager,
                           HostnameVerifier hostnameVerifier) {

        if (factory == null || hostnameVerifier == null) {
            client = new w();
            return;
        }
        if (trustManager == null) {
            w.b_2 b = createBuilder();
            b.h(factory);
            b.e(hostnameVerifier);
            client = b.b();
        } else {
            w.b_2 b = createBuilder();
            b.i(factory, trustManager);
            b.e(hostnameVerifier);
            client = b.b();
        }
        protocol = "https:";
    }

    private w.b_2 createBuilder() {
        w.b_2 b = new w.b_2();
        // These two builder settings are applied only when GlobalData.enableRedirect is set.
        if (GlobalData.enableRedirect) {
            b.d(false);
            b.a(new ResInterceptor());
        }
        return b;
    }

}
