/*
 * Runs one background download worker. The constructor starts a thread that sleeps in 10 ms steps
 * until addTask supplies a URL, then fetches it through NetworkClient's shared client and reports
 * to the callback with a param holding id, url and step. Only a status of 0 starts a download, and
 * the 1 or 2 it leaves behind keeps the same URL from being fetched again until addTask resets it.
 * The worker thread reads status and url while other threads write them, which is why both are
 * volatile.
 */
package com.engine.openglesengine.network;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import okhttp3.Response;
import okhttp3.Request;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TaskThread {

    private volatile int status = 0;//0等待 1下载 2无数据 3结束
    private volatile String url = "";
    /**
     * Values below 2 are checked against the resource cache and 2 against the font cache before
     * any download.
     */
    private int saveType;

    private JSONObject param;
    private byte[] data;
    private JSCallback callback;

    /**
     * index is stored in param as "id" and sent with every callback. The worker thread starts
     * before the constructor returns.
     */
    TaskThread(int index, int saveType) {
        this.saveType = saveType;
        param = new JSONObject();
        data = null;
        try {
            param.put("id", index);
        } catch (Exception e) {
        }
        new Thread(new Runnable() {

            public void run() {
                while (status < 3) {
                    if (url.length() <= 0) {
                        waiting();
                        continue;
                    }
                    if (status == 0) {
                        status = 1;
                        downloadFile();
                        // Data stays null, giving step 2, when the file was already cached
                        // (downloadFile returns early), when the response was unsuccessful, or
                        // when the download failed.
                        if (data == null) {
                            status = 2;
                        }
                        if (callback != null) {
                            try {
                                // step carries the status at report time: 1 means getData holds
                                // the bytes and 2 means it holds none.
                                param.put("step", status);
                            } catch (Exception e) {
                            }
                            callback.callback(param);
                        }
                    }
                }
            }

        }).start();
    }

    private void downloadFile() {
        if (url == null || url.length() <= 0) {
            return;
        }
        if (saveType < 2 && FileUtil.getInstance().checkResDownloaded(url)) {
            return;
        }
        if (saveType == 2 && FileUtil.getInstance().checkFontDownloaded(url)) {
            return;
        }
        InputStream is = null;
        byte[] buff;
        try {
            Request request = NetworkClient.getInstance()
                    .getBuilder(url, null)
                    .build();
            Response response = NetworkClient.getInstance().getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // OkHttp reports -1 when the length is unknown, and a negative length falls
                // through to body().bytes().
                long contentLength = response.body().contentLength();
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IOException("Content length too large: " + contentLength);
                }
                int length = (int) contentLength;
                if (length >= 0) {
                    // Bodies above MAX_DOWN_BYTE_SIZE are read in UNIT_DOWN_STREAM_SIZE chunks
                    // into an array sized from the declared length. A body longer than that length
                    // ends with an IOException, which the catch below logs.
                    if (length > GlobalData.MAX_DOWN_BYTE_SIZE) {
                        byte[] bytes = GlobalData.createByteArray(length);
                        is = response.body().byteStream();
                        int readIndex = 0;
                        buff = GlobalData.createByteArray(GlobalData.UNIT_DOWN_STREAM_SIZE);
                        int readLen = 0;
                        while ((readLen = is.read(buff)) != -1) {
                            if (readLen > bytes.length - readIndex) {
                                throw new IOException("Response body exceeds content length");
                            }
                            System.arraycopy(buff, 0, bytes, readIndex, readLen);
                            readIndex += readLen;
                        }
                        is.close();
                        data = bytes;
                    } else {
                        data = response.body().bytes();
                    }
                } else {
                    data = response.body().bytes();
                }
            }
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
            String err = GlobalData.getErrorInfo(e);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuffer buffer = new StringBuffer();
            buffer.append(format.format(new Date()))
                    .append(" ")
                    .append(url)
                    .append("\n")
                    .append(err)
                    .append("\n");
            FileUtil.getInstance()
                    .saveFile(GlobalData.resPath + "network.txt",
                            buffer.toString(), true, false);
        } finally {
            // Closes the stream when the chunked read stopped early on an exception.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Idle polling interval; an interrupt is ignored and the loop simply continues.
     */
    private void waiting() {
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    /**
     * The url and data must be set before status returns to 0, because the worker begins
     * downloading as soon as it sees status 0 with a non-empty url.
     */
    public void addTask(String url) {
        this.url = url;
        this.data = null;
        this.status = 0;
        try {
            param.put("url", url);
        } catch (Exception e) {
        }
    }

    /**
     * Null until a download of the current url succeeds, so read it after a callback that reports
     * step 1.
     */
    public byte[] getData() {
        return data;
    }

    public void setCallback(JSCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the value the worker loop's condition stops on.
     */
    public void stop() {
        this.status = 3;
    }

}
