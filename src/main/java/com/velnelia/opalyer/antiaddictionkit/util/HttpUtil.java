/*
 * Sends GET and POST requests to the game service over HTTPS, downloads files with a length-based
 * cache, and builds device identifiers. get and post prefix the path with getBaseUrl and hand off
 * to createRequest. createRequest posts onStart through ThreadSwitchHelper.doOnUiThread, does the
 * network work in doInBackGround, and posts onNext or onError back the same way. The BaseCallback
 * overloads wrap the payload type in BaseResult and unwrap the reply through toNetCallback.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import kotlin.random.Random;

import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtil {
    private static String logTag = "HttpUtil";
    /**
     * createRequest compares requestType against these two values to choose the URL form, the
     * method and whether a body is written.
     */
    private static int REQUEST_TYPE_GET = 0x00000011;
    private static int REQUEST_TYPE_POST = 0x00000012;
    /**
     * Cache for generatePhoneId; 0 means no id has been generated yet.
     */
    private static AtomicLong uuid = new AtomicLong(0);

    /**
     * Reports connected when the activity reference has been cleared or no ConnectivityManager is
     * available. It reports offline only when there is no active network or that network is not
     * available.
     */
    public static boolean checkNetStatus() {
        final Activity activity = CgAntiAddiction.getInstance().getActivityWeakReference().get();
        if (activity == null) {
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        }
        return connectivityManager.getActiveNetworkInfo().isAvailable();
    }

    /**
     * Delivers onStart first and then one of onNext or onError. All three are posted through
     * doOnUiThread, while the connection itself runs inside doInBackGround.
     */
    private static <T> void createRequest(final int requestType, final String url,
            final String content, final Type objType, final NetCallback<T> callback) {
        Log.d(logTag, "url: " + url);
        ThreadSwitchHelper threadSwitchHelper = ThreadSwitchHelper.getInstance();
        threadSwitchHelper.doOnUiThread(new Func0() {
            @Override
            public void call() {
                callback.onStart();
            }
        });
        threadSwitchHelper.doInBackGround(new Func0() {
            @Override
            public void call() {
                HttpURLConnection conn = null;
                try {
                    URL serverUrl;
                    // POST keeps the URL bare and sends content as the body. Otherwise content
                    // follows "?", so for GET it must already be a query string, such as the
                    // output of formatQueryData.
                    if (requestType == REQUEST_TYPE_POST) {
                        serverUrl = new URL(url);
                    } else {
                        serverUrl = new URL(url + "?" + content);
                    }
                    conn = (HttpURLConnection) serverUrl.openConnection();
                    setHttpCommonParams(conn, requestType == REQUEST_TYPE_POST);
                    // doOutput must be set before connect so that the POST body stream can be
                    // opened.
                    conn.setDoOutput(requestType == REQUEST_TYPE_POST);
                    conn.setRequestMethod(requestType == REQUEST_TYPE_GET ? "GET" : "POST");
                    conn.connect();
                    BufferedWriter bw;
                    if (requestType == REQUEST_TYPE_POST) {
                        bw = new BufferedWriter(
                                new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                        bw.write(content);
                        bw.flush();
                    }
                    // Only 200 counts as success. Any other status, even 204, ends in onError with
                    // the code in the message.
                    final int code = conn.getResponseCode();
                    if (code == 200) {
                        StringBuilder builder = new StringBuilder();
                        BufferedReader reader =
                                new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        // readLine drops the line breaks, so a multi-line reply is joined into one
                        // string before parsing.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        final T result = CgGsonUtil.fromJson(builder.toString(), objType);
                        threadSwitchHelper.doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                // A parse that yields null is reported through onError instead of
                                // being passed to onNext.
                                if (result == null) {
                                    callback.onError(new Exception("结果为空"));
                                } else {
                                    callback.onNext(result);
                                }
                            }
                        });

                    } else {
                        conn.disconnect();
                        threadSwitchHelper.doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                callback.onError(new Exception("错误响应:" + code));
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Any exception from building the URL, connecting, writing, reading or parsing
                    // is logged and then handed to onError.
                    Log.e("net error", "网络请求错误");
                    threadSwitchHelper.doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            callback.onError(e);
                        }
                    });
                } finally {
                    //关闭相应的连接
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Builds a TLS socket factory and returns null if the context cannot be created or
     * initialised.
     */
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are verified
            sc.init(null, null, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    /**
     * Downloads path into savePath next to a side file "numOf_<name>" that holds the length the
     * server declared. If both files exist and the saved file's size equals that number, the
     * callback runs at once on the calling thread. Otherwise the file is fetched in the
     * background, and the callback later gets the File, or null on a non-200 status or any
     * exception.
     */
    public static void downLoadFromUrl(final String path, final String savePath,
            final Func1<File> callback) {
        //如果目标目录不存在，则创建此目录
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The name is the text after the last separator, so ".../img/a.png" gives "a.png".
        String fileName = path.substring(path.lastIndexOf(File.separatorChar) + 1);
        final File targetFile = new File(savePath, fileName);
        String fileLenStrName = "numOf_" + fileName;
        File lenFile = new File(savePath, fileLenStrName);
        if (lenFile.exists()) {
            try {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(new FileInputStream(lenFile)));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                // A length file that cannot be read or is not numeric only prints the exception
                // and falls through to a fresh download.
                long fileLength = Long.parseLong(builder.toString());
                if (targetFile.exists() && targetFile.length() == fileLength) {
                    callback.call(targetFile);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
            @Override
            public void call() {
                try {
                    URL url = new URL(path);
                    //得到连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Reuses the shared timeouts and headers. The HTTPS cast inside means a plain
                    // http path throws here, and the catch block then reports null.
                    setHttpCommonParams(conn, true);
                    conn.setDoOutput(false);
                    conn.connect();

                    //判断请求是否成功
                    if (conn.getResponseCode() == 200) {
                        //获取文件的长度
                        int length = conn.getContentLength();
                        //获取文件名称
                        String urlFile = conn.getURL().getFile();
                        String fileName = urlFile.substring(urlFile.lastIndexOf(File.separatorChar) + 1);
                        //获取输入流
                        final InputStream is = conn.getInputStream();
                        //根据目标地址生成目标目录文件
                        String fileLenStrName = "numOf_" + fileName;
                        File file = new File(savePath, fileLenStrName);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // The length is recorded before the body is copied. If copying stops
                        // early, the saved file is shorter than the recorded number, and the next
                        // cache check downloads it again.
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(("" + length).getBytes());
                        fileOutputStream.close();

                        final File downloadFile = new File(savePath, fileName);
                        if (!downloadFile.exists()) {
                            downloadFile.createNewFile();
                        }
                        //定义目标目录流
                        final FileOutputStream fos = new FileOutputStream(downloadFile);
                        //定义输入缓冲流
                        BufferedInputStream bis = new BufferedInputStream(is);

                        byte[] buffer = new byte[1024];
                        int len;
                        //循环读取
                        while ((len = bis.read(buffer)) != -1) {
                            //进行写操作
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                        is.close();
                        bis.close();
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                callback.call(downloadFile);
                            }
                        });
                    } else {
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                callback.call(null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            callback.call(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Joins entries as key=value pairs separated by "&", in the map's iteration order. Only values
     * pass through Uri.encode; keys are used as given. For example, {a: "x y"} gives "a=x%20y",
     * and an empty map gives "".
     */
    public static String formatQueryData(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (sb.length() != 0) {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(Uri.encode(params.get(key)));
        }
        return sb.toString();
    }

    /**
     * The first call concatenates the current epoch millis, the elapsed realtime mod 1000 and a
     * random 7-digit number mod 1000 as decimal text, then parses the result. For example,
     * 1234567890123, 45 and 7 give 1234567890123457. Later calls return the value cached in uuid.
     */
    public static String generatePhoneId(Context context) {
        if (uuid.get() == 0) {
            long time = System.currentTimeMillis();
            long realTime = SystemClock.elapsedRealtime();
            long timeOfAll = Long.parseLong((String.valueOf(time) + realTime % 1000L
                    + Random.Default.nextInt(1000000, 9999999) % 1000));
            uuid.set(timeOfAll);
        }
        String s = String.valueOf(uuid.get());
        Log.d("HttpUtil", "生成的uuid: " + s);
        return s;
    }

    public static <T> void get(final String path, final String content, final Type objType,
                               final NetCallback<T> callback) {
        createRequest(REQUEST_TYPE_GET, getBaseUrl() + path, content, objType, callback);
    }

    /**
     * Wraps dataType as BaseResult<dataType> for Gson and adapts the callback, so onSuccess
     * receives only the payload.
     */
    public static <T> void get(final String path, final String content, final Type dataType,
                               final BaseCallback<T> callback) {
        get(path, content, TypeToken.getParameterized(BaseResult.class, dataType).getType(),
                toNetCallback(callback));
    }

    /**
     * Takes a BaseResult of the data type apart: good data to onSuccess, anything else to onFail.
     */
    private static <T> NetCallback<BaseResult<T>> toNetCallback(final BaseCallback<T> callback) {
        return new NetCallback<BaseResult<T>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(BaseResult<T> result) {
                // Success needs both the flag and non-null data. An ok reply with null data still
                // goes to onFail with its code.
                if (result.isOk() && result.getData() != null) {
                    callback.onSuccess(result.getData());
                } else {
                    callback.onFail(String.valueOf(result.getCode()), result.getErrorMsg());
                }
            }

            @Override
            public void onError(Exception e) {
                // Transport failures carry no server code, so onFail receives null for it.
                callback.onFail(null, e.getMessage());
            }
        };
    }

    private static String getBaseUrl() {
        String env = CgAntiAddiction.getInstance().getEnv();
        Boolean isPreRelease = env!=null&&!env.isEmpty();
        return "https://" + (isPreRelease? env+"-" : "") + "api.gameservice.example/";
    }

    /**
     * Hashes serial + "38" + 13 digits + Android ID with MD5 into 32 uppercase hex characters. If
     * the hash cannot be made, it returns the unhashed text.
     */
    public static String getUUid(Context context) {
        final String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = "serial";
        try {
            // The serial is read by reflection; if the lookup fails, the literal "serial" stays.
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception ignore) {
        }
        // Each digit is the last decimal digit of a Build string's length; for example, a
        // 12-character BOARD gives 2.
        int dot1 = Build.BOARD.length() % 10;
        int dot2 = Build.BRAND.length() % 10;
        int dot3 = Build.CPU_ABI.length() % 10;
        int dot4 = Build.DEVICE.length() % 10;
        int dot5 = Build.DISPLAY.length() % 10;
        int dot6 = Build.HOST.length() % 10;
        int dot7 = Build.ID.length() % 10;
        int dot8 = Build.MANUFACTURER.length() % 10;
        int dot9 = Build.MODEL.length() % 10;
        int dot10 = Build.PRODUCT.length() % 10;
        int dot11 = Build.TAGS.length() % 10;
        int dot12 = Build.TYPE.length() % 10;
        int dot13 = Build.USER.length() % 10;
        // digits are concatenated, not summed
        String platId = "38" + dot1 + dot2 + dot3 + dot4 + dot5 + dot6 + dot7 + dot8 + dot9 + dot10
                + dot11 + dot12 + dot13;
        // A null Android ID is joined into the text as "null", following Java string
        // concatenation.
        String uuidText = serial + platId + androidId;

        byte[] result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            if (messageDigest == null) {
                return uuidText;
            }
            result = messageDigest.digest(uuidText.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                int tmp = b & 0xFF;
                // Pads bytes below 0x10 with a leading zero, so 0x0A becomes "0a". Each of MD5's
                // 16 bytes therefore takes exactly two characters.
                if (tmp <= 0xF) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(tmp));
            }
            StringBuilder uuidStr = new StringBuilder(sb.toString().toUpperCase());
            Log.e(logTag, "最终组合uuid： " + uuidStr);
            return uuidStr.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only after NoSuchAlgorithmException, and returns the text unhashed.
        return uuidText;
    }

    public static <T> void post(final String path, final String content, final Type objType,
            final NetCallback<T> callback) {
        createRequest(REQUEST_TYPE_POST, getBaseUrl()+path, content, objType, callback);
    }

    public static <T> void post(final String path, final String content, final Type dataType,
            final BaseCallback<T> callback) {
        post(path, content, TypeToken.getParameterized(BaseResult.class, dataType).getType(),
                toNetCallback(callback));
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns all the bytes; it does not close
     * inputStream.
     */
    private static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Sets an 8 s read timeout and a 15 s connect timeout, and adds the JSON Content-Type only
     * when isJson is true.
     */
    private static void setHttpCommonParams(HttpURLConnection conn, boolean isJson) {
        conn.setReadTimeout(8000);
        conn.setConnectTimeout(15000);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        if (isJson) {
            conn.setRequestProperty("Content-Type", "application/json");
        }
        // The cast throws ClassCastException for a non-HTTPS connection. In createRequest and
        // downLoadFromUrl that exception is caught and reported to the callback.
        HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
        httpsConn.setSSLSocketFactory(createSSLSocketFactory());
    }
}
