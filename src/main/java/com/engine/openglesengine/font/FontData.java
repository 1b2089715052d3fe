/*
 * Glyph record holding a pixel rectangle and page in a bitmap font atlas, plus eight texture
 * coordinates that FontBitmap fills in later.
 */
package com.engine.openglesengine.font;

public class FontData {

    public byte width = 0;

    public byte height = 0;

    public short x = 0;

    public short y = 0;

    public byte page = 0;

    public float[] coordinate;

    public FontData(byte page, short x, short y, byte charWidth, byte charHeight)
    {
        this.page = page;
        this.x = x;
        this.y = y;
        // Zero or negative sizes become 1.
        this.width = (byte)((charWidth >0)?charWidth:1);
        this.height = (byte)((charHeight >0)?charHeight:1);
        this.coordinate = new float[8];
    }
}
