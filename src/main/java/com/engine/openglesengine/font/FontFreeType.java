/*
 * System-rendered font: an anti-aliased Paint measures text, and initFontInfo() gives it the
 * Typeface loaded from the first path. That Typeface is read from app assets or from a file,
 * depending on GlobalData.commonFromAssets.
 */
package com.engine.openglesengine.font;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.tool.FileUtil;

import java.io.File;

public class FontFreeType extends Font {

    private Paint paint;

    public FontFreeType() {
        // Type 2 is the value passed to GlobalData.downloadRes when load() runs.
        this.type = 2;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        // Marked loaded from the start, so widths are measured with the default typeface until
        // load() resets the flag.
        this._loadFinish = true;
    }

    public Paint getPaint() {
        return this.paint;
    }
    /**
     * 获取字符串的长度
     */
    public int getStringWidth(String text) {
        if (!this._loadFinish || text == null) {
            return 0;
        }
        return Math.round(this.paint.measureText(text));
    }

    /**
     * 初始化字体信息
     */
    public void initFontInfo() {

        String path = FileUtil.getInstance().getFontPath(this.pathList[0]);

        if (GlobalData.commonFromAssets)
        {
            Typeface typeface = Typeface.createFromAsset(GlobalData.context.getAssets(), path);
            this.paint.setTypeface(typeface);
        }
        else
        {
            File fontFile = new File(path);
            // If the file is missing, the previous typeface stays in place.
            if (fontFile.exists()) {
                Typeface typeface = Typeface.createFromFile(fontFile);
                this.paint.setTypeface(typeface);
            }
        }
    }


    public void release() {
        this.paint = null;
    }
}
