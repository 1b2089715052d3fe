package com.engine.openglesengine.base;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture and its size. As a viewport (DisplayObject.getViewportInfo) ID is the framebuffer
 * to draw into.
 */
public class TextureInfo {
    public int ID;
    public int width, height;

    public TextureInfo(int id, int width, int height) {
        this.ID = id;
        this.width = width;
        this.height = height;
    }

    /**
     * Uploads the bitmap to a new texture (GL thread only); the bitmap is recycled afterwards.
     */
    public static TextureInfo createTextureInfo(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        TextureInfo info = new TextureInfo(id[0], bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();
        return info;
    }
}
