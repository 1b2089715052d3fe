package com.engine.openglesengine.tool;

import com.engine.openglesengine.base.JSCallback;

import org.json.JSONObject;

/**
 * Writes a save file on its own thread; once done, the renderer (GlobalData.saveCBList) runs the
 * callback on the GL thread with {"path", "success"}.
 */
public class SaveFileTask {
    private final JSCallback callback;
    private final JSONObject result = new JSONObject();
    private volatile boolean done;

    public SaveFileTask(final String path, final String content, final boolean encrypt, JSCallback callback) {
        this.callback = callback;
        new Thread(new Runnable() {
            public void run() {
                boolean ok = FileUtil.getInstance().saveFile(path, content, false, encrypt);
                try {
                    result.put("path", path).put("success", ok);
                } catch (Exception ignored) {
                }
                done = true;
            }
        }).start();
    }

    public boolean finish() {
        return done;
    }

    public void executeCallBack() {
        if (callback != null) {
            callback.callback(result);
        }
    }
}
