/*
 * Renders a multi-line string to a texture lazily. The setters only mark it changed, and the next
 * update measures the lines, draws them with the Paint on a bitmap, replaces the texture and
 * resizes the element to the bitmap. Because the texture upload is GL-thread only, update must run
 * on the GL thread.
 */
package com.engine.openglesengine.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.engine.openglesengine.base.TextureInfo;

/**
 * Text, one line per "\n", rendered with Paint into a texture whenever it changed; its size is
 * that of the text.
 */
public class TextField extends DisplayObject {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int lineSpace;
    private boolean changed;

    public TextField(boolean bold, boolean italic) {
        super();
        paint.setFakeBoldText(bold);
        paint.setTextSkewX(italic ? -0.25f : 0);
    }

    /**
     * @param lineSpace extra pixels between lines
     */
    public void setTextFontSize(int size, int lineSpace) {
        paint.setTextSize(size);
        this.lineSpace = lineSpace;
        changed = true;
    }

    public void setTextColor(int argb) {
        paint.setColor(argb);
        changed = true;
    }

    public void setShowText(String text) {
        this.text = text == null ? "" : text;
        changed = true;
    }

    @Override
    public void update() {
        super.update();
        if (!changed) {
            return;
        }
        changed = false;
        // split drops trailing empty lines, and an empty text still gives one line; the Math.max
        // calls keep both sides at least 1 pixel.
        String[] lines = text.split("\n");
        float lineHeight = paint.getFontSpacing() + lineSpace;
        int w = 1;
        for (String line : lines) {
            w = Math.max(w, (int) Math.ceil(paint.measureText(line)));
        }
        int h = Math.max(1, (int) Math.ceil(lineHeight * lines.length));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            // ascent is negative, so the top of the first line sits at y 0. For example, font
            // spacing 30 and lineSpace 4 give 34 pixels per line and 102 pixels for three lines.
            canvas.drawText(lines[i], 0, i * lineHeight - paint.ascent(), paint);
        }
        clearTextureInfo();
        texture = TextureInfo.createTextureInfo(bitmap);
        setSize(w, h);
    }
}
