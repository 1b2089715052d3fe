/*
 * Checks whether an asset exists by listing its directory once and looking the file name up in the
 * cached listing; destroy empties the cache.
 */
package com.engine.openglesengine.tool;

import com.engine.openglesengine.base.GlobalData;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers whether a file is packed in the APK assets, caching the directory listings until
 * destroy.
 */
public class AssetsUtils {
    private static final AssetsUtils instance = new AssetsUtils();
    private final Map<String, List<String>> listCache = new HashMap<>();

    public static AssetsUtils getInstance() {
        return instance;
    }

    public synchronized boolean exists(String path) {
        if (GlobalData.context == null) {
            return false;
        }
        // "font/a.ttf" gives directory "font" and name "a.ttf"; a path without a slash uses the
        // root listing "".
        int slash = path.lastIndexOf('/');
        String dir = slash < 0 ? "" : path.substring(0, slash);
        List<String> list = listCache.get(dir);
        if (list == null) {
            try {
                list = Arrays.asList(GlobalData.context.getAssets().list(dir));
            } catch (IOException e) {
                list = Arrays.asList();
            }
            listCache.put(dir, list);
        }
        return list.contains(path.substring(slash + 1));
    }

    public synchronized void destroy() {
        listCache.clear();
    }
}
