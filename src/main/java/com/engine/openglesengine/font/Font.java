/*
 * Base font that downloads its source files and then builds glyph data on a later update() call.
 * load() resets both flags and starts the download, whose progress callback marks the source as
 * ready. update() is meant to be polled: it runs initFontInfo() once per load and then calls the
 * registered callback with null. Subclasses supply initFontInfo() and getStringWidth().
 */
package com.engine.openglesengine.font;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;

import org.json.JSONObject;

public class Font {
    /**
     * 字体文件的路径列表
     */
    protected String[] pathList;

    /**
     * 字体源文件下载完成标记
     */
    private boolean _srcDownloadFinish = false;

    /**
     * 字符资源加载完成标记
     */
    protected boolean _loadFinish = false;

    private JSCallback callback = null;

    /**
     * 字体类型
     */
    protected int type = 1;
    public boolean isLoadFinish() {
        return this._loadFinish;
    }

    /**
     * 加载
     * @param pathArr
     */
    public void load(String[] pathArr) {
        if (pathArr == null) {
            return;
        }
        this.pathList = pathArr;
        this._loadFinish = false;
        this._srcDownloadFinish = false;
        GlobalData.downloadRes(pathArr, new JSCallback() {
            @Override
            public void callback(JSONObject params) {
                // A missing "process" key defaults to 1.00, so such a report also counts as
                // finished; only an exact 1.00 sets the flag.
                double process = params.optDouble("process", 1.00d);
                if (process == 1.00d) {
                    Font.this._srcDownloadFinish = true;
                }
            }
        }, this.type);
    }

    public void setCallBack(JSCallback callback) {
        this.callback = callback;
    }

    /**
     * 更新
     */
    public void update() {
        if (this._srcDownloadFinish && !this._loadFinish) {
            this.initFontInfo();

            // Set after initialisation, so further update() calls do nothing until load() runs
            // again.
            this._loadFinish = true;
            if (this.callback != null) {
                this.callback.callback(null);
            }
        }
    }

    /**
     * 获取字符的长度
     * @param text
     * @return
     */
    public int getStringWidth(String text) {
        return 0;
    }

    /**
     * 初始化字体信息
     */
    public void initFontInfo() {

    }

    public void release() {

    }
}
