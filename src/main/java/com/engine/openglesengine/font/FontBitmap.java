/*
 * Bitmap font: glyph rectangles arrive keyed by character string, and each path becomes one page
 * texture. Each glyph's pixel rectangle is then turned into texture coordinates on its page.
 * Loading runs through the inherited load()/update() cycle, which calls initFontInfo(). Lookups by
 * character then serve width, height and the page texture ID.
 */
package com.engine.openglesengine.font;

import android.graphics.Bitmap;

import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontBitmap extends Font {

    /**
     * 字体信息
     */
    private HashMap<String,FontData> fontInfoHash;

    /**
     * 纹理列表
     */
    private List<TextureInfo> textureList;

    /**
     * 字符高度
     */
    private int characterHeight;

    public FontBitmap(HashMap<String,FontData> fontInfos) {
        this.fontInfoHash = fontInfos;
        this.textureList = new ArrayList<TextureInfo>();
        this.characterHeight = 0;
    }

    /**
     * Needs textureList filled first, since fontInfo.page indexes into it. It also records the
     * tallest glyph height as characterHeight.
     */
    private void init(){
        for (String  code:this.fontInfoHash.keySet()) {
            FontData fontInfo = this.fontInfoHash.get(code);

            if (fontInfo.height > this.characterHeight) {
                this.characterHeight = fontInfo.height;
            }
            TextureInfo textureInfo = this.textureList.get(fontInfo.page);


            // Pixel edges divided by the page size give values from 0 to 1; for example, x=10 and
            // width=20 on a 100-pixel-wide page give left 0.1 and right 0.3.
            float left = (fontInfo.x * 1.0f / textureInfo.width);
            float top = (fontInfo.y * 1.0f / textureInfo.height);
            float right = ((fontInfo.x + fontInfo.width) * 1.0f / textureInfo.width);
            float bottom = ((fontInfo.y + fontInfo.height) * 1.0f / textureInfo.height);

            // Fills four (u, v) pairs in the order left-top, right-top, left-bottom, right-bottom:
            // indices 0 and 4 get left, 2 and 6 get right, 1 and 3 get top, and 5 and 7 get
            // bottom.
            for (int i = 0; i < 8; i++) {
                if (i % 4 == 0) {
                    fontInfo.coordinate[i] = left;
                } else if (i % 4 == 2) {
                    fontInfo.coordinate[i] = right;
                } else {
                    if (i < 4) {
                        fontInfo.coordinate[i] = top;
                    } else {
                        fontInfo.coordinate[i] = bottom;
                    }
                }
            }

        }
    }

    public FontData getCharInfo(char code) {
        // Keys are single-character strings, so the char is turned into a String before the
        // lookup.
        return fontInfoHash.get(code+"");
    }

    public int getFontCharHeight() {
        return this.characterHeight;
    }

    /**
     * Returns -1 until loading is done; after that, page must be a valid index into textureList.
     */
    public int getPageTexture(byte page) {
        if (!this._loadFinish) {
            return -1;
        }
        return (this.textureList.get(page)).ID;
    }

    /**
     * 获取字符串的长度
     */
    public int getStringWidth(String text) {
        int strLen=0;
        if(this._loadFinish && text != null){
            for(int i=0;i < text.length();i++){
                // Characters without glyph data add nothing; the sum is 0 for null text or before
                // loading finishes.
                FontData charInfo = this.getCharInfo(text.charAt(i));
                if(charInfo!=null){
                    strLen += charInfo.width;
                }
            }
        }
        return strLen;
    }
    public void initFontInfo() {
        // Builds one texture per path, then derives texture coordinates, which need the texture
        // sizes. A reload deletes the pages of the earlier load first, so page indexes start at 0.
        for (TextureInfo oldTexture : this.textureList) {
            if (oldTexture != null) {
                TextureUtil.getInstance().deleteTexture(oldTexture.ID);
            }
        }
        this.textureList.clear();
        for (byte i = 0; i < this.pathList.length; i++) {
            String sourceLoc = this.pathList[i];

            Bitmap bitmap = FileUtil.getInstance().getBitmap(sourceLoc, false);
            TextureInfo textureInfo = TextureInfo.createTextureInfo(bitmap);

            this.textureList.add(textureInfo);
        }

        this.init();
    }

    public void release() {
        // Clearing empties the same HashMap the constructor received, and each page texture is
        // deleted before the list is dropped.
        if (this.fontInfoHash != null) {
            this.fontInfoHash.clear();
            this.fontInfoHash = null;
        }
        if (this.textureList != null) {
            for (byte i = 0; i < this.textureList.size(); i++) {
                TextureInfo textureInfo = this.textureList.get(i);
                if (textureInfo != null) {
                    TextureUtil.getInstance().deleteTexture(textureInfo.ID);
                }
            }
            this.textureList.clear();
            this.textureList = null;
        }
    }
}
