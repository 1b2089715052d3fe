/*
 * Sends HTTP requests on a background thread and hands results to a NetCallback on the UI thread.
 * post() prefixes the base URL and calls request(), which first posts onStart to the UI thread,
 * then in the background opens and configures the connection, writes the body for POST and, on
 * status 200, reads the whole response and parses it with CgGsonUtil into the given Type. The
 * outcome comes back on the UI thread as onNext with the parsed value, or as onError for a null
 * parse result, a non-200 status or any exception.
 */
package com.lanvilia.alone.net;

import android.util.Log;

import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil2 {

    private static String TAG = "HttpUtil";

    /**
     * Method codes compared in request(); only the POST code is used by a public entry point.
     */
    private static int METHOD_GET = 0x11;

    private static int METHOD_POST = 0x12;

    private static <T> void request(final int method, final String url, final String data, final Type type, final NetCallback<T> callback) {
        Log.d(TAG, "url: " + url);
        final ThreadSwitchHelper helper = ThreadSwitchHelper.getInstance();
        helper.doOnUiThread(new Func0() {
            @Override
            public void call() {
                callback.onStart();
            }
        });

        helper.doInBackGround(new Func0() {
            @Override
            public void call() {
                BufferedReader reader = null;
                HttpURLConnection connection = null;
                BufferedWriter writer = null;
                try {
                    StringBuilder result = new StringBuilder();
                    // For GET the data becomes a query string, e.g. url "p" with data "k=1" gives
                    // "p?k=1"; for POST the url is used as is and the data goes in the body.
                    String path = method == METHOD_POST ? url : url + "?" + data;
                    URL requestUrl = new URL(path);
                    connection = (HttpURLConnection) requestUrl.openConnection();
                    configureConnection(connection, method == METHOD_POST);
                    connection.setDoOutput(method == METHOD_POST);
                    connection.setRequestMethod(method == METHOD_GET ? "GET" : "POST");
                    connection.connect();
                    if (method == METHOD_POST) {
                        // The body is written after connect(), encoded as UTF-8, and flushed
                        // before the response code is requested.
                        writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                        writer.write(data);
                        writer.flush();
                    }
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        // readLine drops line terminators, so multi-line bodies are joined without
                        // newlines before parsing.
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }

                        // Parsing runs on the background thread; the result is final so the
                        // UI-thread callback can capture it.
                        final T parsed = CgGsonUtil.fromJson(result.toString(), type);
                        helper.doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                if (parsed == null) {
                                    // A null parse result is reported as an error instead of being
                                    // passed to onNext.
                                    callback.onError(new Exception("结果为空"));
                                } else {
                                    callback.onNext(parsed);
                                }
                            }
                        });

                    } else {
                        connection.disconnect();
                        helper.doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                callback.onError(new Exception("错误响应:" + responseCode));
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.e("net error", "网络请求错误");
                    helper.doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            callback.onError(e);
                        }
                    });
                } finally {
                    // Disconnects on every path; connection stays null when the failure happened
                    // before openConnection returned.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * path is appended directly to the base URL, which ends in "/", e.g. "login" gives the base
     * followed by "login".
     */
    public static <T> void post(String path, String data, Type type, NetCallback<T> callback) {
        request(METHOD_POST, getBaseUrl() + path, data, type, callback);
    }

    private static void configureConnection(HttpURLConnection connection, boolean isPost) {
        // Timeouts are in milliseconds: 8 seconds to read and 15 seconds to connect.
        connection.setReadTimeout(8000);
        connection.setConnectTimeout(15000);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        if (isPost) {
            // Only POST declares a JSON content type, so the data passed to post() is sent as JSON
            // text.
            connection.setRequestProperty("Content-Type", "application/json");
        }
    }

    private static String getBaseUrl() {
        return "https://backend.example/";
    }
}
