/*
 * Builds and caches one shared OkHttp client and provides helpers that turn URLs, header maps and
 * parameters into OkHttp requests and bodies. getClient builds a default client on first use, and
 * initClient replaces that client with one set up for TLS and then switches protocol to "https:".
 * getParamContent flattens a map into URL-encoded key=value pairs, and getRequestBody reuses it
 * for map parameters. createBuilder is where both client paths pick up the
 * GlobalData.enableRedirect setup. TaskThread fetches files through getBuilder and getClient.
 */
package com.engine.openglesengine.network;

import com.engine.openglesengine.base.GlobalData;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class NetworkClient {

    /**
     * The single instance returned by getInstance, created on its first call.
     */
    private static NetworkClient instance;

    /**
     * Shared by every request made through getClient, and replaced whenever initClient runs.
     */
    private OkHttpClient client;

    private final MediaType MEDIA_TYPE_COMMON = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Only initClient changes this value, and only when both a socket factory and a hostname
     * verifier are given.
     */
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
     * Headers go through addHeader, so they are appended rather than replacing existing ones, in
     * the HashMap's iteration order. A null map yields a builder with only the URL.
     */
    public Request.Builder getBuilder(String url, HashMap<String,String> headers) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if(headers != null) {
            Iterator<String> it = headers.keySet().iterator();
            String key;
            while(it.hasNext()){
                key = it.next();
                builder.addHeader(key, headers.get(key));
            }
        }
        return builder;
    }

    public OkHttpClient getClient() {
        if (client == null) {
            client = createBuilder().build();
        }
        return client;
    }

    /**
     * Values are URL-encoded as UTF-8 but keys are appended unchanged, so {q: "a b"} gives
     * "q=a+b". A pair whose encoding throws is logged and dropped, and because "&" is only written
     * after a value has encoded, a dropped pair leaves no empty separator.
     */
    public String getParamContent(HashMap<String, String> map) {
        if (map == null) return "";
        StringBuffer content = new StringBuffer();
        Iterator<String> it = map.keySet().iterator();
        String key;
        String value;
        while (it.hasNext()) {
            try {
                key = it.next();
                value = URLEncoder.encode(map.get(key), "utf-8");
                if (content.length() > 0) {
                    content.append("&");
                }
                content.append(key + "=" + value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content.toString();
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * A format of 1 selects the JSON media type, and any other value selects the form type. A
     * String is sent as given, a HashMap is flattened by getParamContent even under the JSON type,
     * and anything else, null included, returns a null body.
     */
    public RequestBody getRequestBody(Object param, int format){
        MediaType type = MEDIA_TYPE_COMMON;
        if(format == 1){
            type = MEDIA_TYPE_JSON;
        }
        RequestBody body = null;
        if (param instanceof String) {
            body = RequestBody.create(type, (String) param);
        } else if (param instanceof HashMap) {
            body = RequestBody.create(type, getParamContent((HashMap) param));
        }
        return body;
    }

    /**
     * Without a factory or a verifier, a plain OkHttpClient is used and protocol stays "http:". Calling this
     * after getClient replaces the cached client.
     */
    public void initClient(SSLSocketFactory factory, X509TrustManager trustManager,
                           HostnameVerifier hostnameVerifier) {

        // The plain client here is created without createBuilder, so the enableRedirect setup does
        // not apply to it.
        if (factory == null || hostnameVerifier == null) {
            client = new OkHttpClient();
            return;
        }
        // Without a trust manager, the one-argument sslSocketFactory overload is used; otherwise
        // the factory and trust manager are passed together.
        if (trustManager == null) {
            OkHttpClient.Builder b = createBuilder();
            b.sslSocketFactory(factory);
            b.hostnameVerifier(hostnameVerifier);
            client = b.build();
        } else {
            OkHttpClient.Builder b = createBuilder();
            b.sslSocketFactory(factory, trustManager);
            b.hostnameVerifier(hostnameVerifier);
            client = b.build();
        }
        protocol = "https:";
    }

    /**
     * Shared starting point for getClient and both TLS branches of initClient. With
     * GlobalData.enableRedirect set, OkHttp stops following redirects itself and ResInterceptor is
     * added as an application interceptor.
     */
    private OkHttpClient.Builder createBuilder() {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        if (GlobalData.enableRedirect) {
            b.followRedirects(false);
            b.addInterceptor(new ResInterceptor());
        }
        return b;
    }

}
