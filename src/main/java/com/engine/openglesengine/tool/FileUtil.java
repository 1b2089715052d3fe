package com.engine.openglesengine.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.engine.openglesengine.base.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Local storage. The map (resPath + "resmap") tells for each downloaded url, and for each file
 * saved encrypted, where the data is and whether it is encrypted (EngineEncryption). With
 * commonFromAssets, resources and fonts packed in the APK assets (at the url's path) count as
 * present.
 */
public class FileUtil {
    private static final FileUtil instance = new FileUtil();
    private static final String MAP_NAME = "resmap";
    // key (url or path) -> "1|file" (encrypted) or "0|file"
    private final Properties map = new Properties();

    public static FileUtil getInstance() {
        return instance;
    }

    /**
     * Loads the map from resPath.
     */
    public synchronized void initMap() {
        map.clear();
        File file = new File(GlobalData.resPath + MAP_NAME);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                map.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void release() {
        map.clear();
    }

    private synchronized void putEntry(String key, String value) {
        if (value == null ? map.remove(key) == null : value.equals(map.put(key, value))) {
            return;
        }
        File file = new File(GlobalData.resPath + MAP_NAME);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            map.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String assetPath(String url) {
        String path = Uri.parse(url).getPath();
        return path == null ? url : path.replaceFirst("^/+", "");
    }

    private static String hash(String s) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    private static String commonDir() {
        return GlobalData.commonResPath.isEmpty() ? GlobalData.resPath : GlobalData.commonResPath;
    }

    public boolean checkResDownloaded(String url) {
        String entry = map.getProperty(url);
        if (entry != null && new File(entry.substring(2)).isFile()) {
            return true;
        }
        return GlobalData.commonFromAssets && AssetsUtils.getInstance().exists(assetPath(url));
    }

    public boolean checkFontDownloaded(String url) {
        String path = getFontPath(url);
        return GlobalData.commonFromAssets ? AssetsUtils.getInstance().exists(path) : new File(path).isFile();
    }

    /**
     * Where a font is kept: relative to the assets with commonFromAssets, else in the common store.
     */
    public String getFontPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        return (GlobalData.commonFromAssets ? "" : commonDir()) + "font/" + name;
    }

    /**
     * The bytes stored for a url (decrypted), of a file saved at that path, or of the asset; null
     * when there are none.
     */
    public byte[] getData(String url) {
        String entry = map.getProperty(url);
        try {
            if (entry != null || new File(url).isFile()) {
                byte[] data = readAll(new FileInputStream(entry == null ? url : entry.substring(2)));
                if (entry != null && entry.startsWith("1")) {
                    EngineEncryption.getInstance().encodeData(data);
                }
                return data;
            }
            if (GlobalData.commonFromAssets && AssetsUtils.getInstance().exists(assetPath(url))) {
                return readAll(GlobalData.context.getAssets().open(assetPath(url)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public boolean saveFile(String path, String content, boolean append, boolean encrypt) {
        try {
            return saveFile(path, content.getBytes("UTF-8"), append, encrypt);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes (or appends) the data, creating the directories; encrypted data is marked in the map
     * so that getData decrypts it. The caller's array is not changed.
     */
    public boolean saveFile(String path, byte[] data, boolean append, boolean encrypt) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        if (encrypt) {
            data = data.clone();
            EngineEncryption.getInstance().encodeData(data);
        }
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        putEntry(path, encrypt ? "1|" + path : null);
        return true;
    }

    /**
     * Stores a downloaded resource under its url, in the common store when common is set.
     */
    public void saveResData(String url, byte[] data, boolean needEncrypt, boolean common) {
        String path = (common ? commonDir() : GlobalData.resPath) + "res/" + hash(url);
        if (saveFile(path, data, false, needEncrypt)) {
            putEntry(url, (needEncrypt ? "1|" : "0|") + path);
        }
    }

    /**
     * A stream over the plain media file; encrypted or asset media is first written out plain.
     */
    public FileInputStream getMediaStream(String url) {
        String entry = map.getProperty(url);
        try {
            if (entry != null && entry.startsWith("0")) {
                return new FileInputStream(entry.substring(2));
            }
            byte[] data = getData(url);
            String path = GlobalData.resPath + "media/" + hash(url);
            if (data == null || !saveFile(path, data, false, false)) {
                return null;
            }
            return new FileInputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The stored image decoded, or null.
     */
    public Bitmap getBitmap(String url, boolean mutable) {
        byte[] data = getData(url);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
