/*
 * Singleton that stores downloaded bytes through FileUtil. Types 0 and 1 go to saveResData with a
 * flag that is true only for type 0, type 2 goes to the path from getFontPath, and any other type
 * is ignored.
 */
package com.engine.openglesengine.network;

import com.engine.openglesengine.tool.FileUtil;

public class ResManager {

    private static volatile ResManager instance;

    private ResManager() {
    }

    public static ResManager getInstance() {
        if (instance == null) {
            instance = new ResManager();
        }
        return instance;
    }

    //同步加锁，保证执行顺序
    public synchronized void saveData(String url, byte[] data, int type, boolean needEncrypt) {
        if (type == 0 || type == 1) {
            FileUtil.getInstance().saveResData(url, data, needEncrypt, type == 0);
        } else if (type == 2) {
            String path = FileUtil.getInstance().getFontPath(url);
            FileUtil.getInstance().saveFile(path, data, false, needEncrypt);
        }
    }

}
