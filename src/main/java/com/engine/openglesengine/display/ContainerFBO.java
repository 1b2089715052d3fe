/*
 * Caches its subtree in an offscreen texture. draw re-renders the children into a framebuffer of
 * this object's size only while the redraw flag is set, then draws that texture into whatever
 * target was bound before. The flag is raised by redrawChildren and by clearTextureInfo, which
 * also drops the framebuffer so that the next draw builds a new one.
 */
package com.engine.openglesengine.display;

import android.opengl.GLES20;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.tool.TextureUtil;

/**
 * Renders its children into its own framebuffer (its size, child coordinates local to it plus the
 * offset) only when redrawChildren was called, then draws that texture like a DisplayObject.
 */
public class ContainerFBO extends Container {
    /**
     * -1 means that no framebuffer exists yet.
     */
    private int frameBuffer = -1;
    private boolean redraw = true;

    public ContainerFBO() {
        super();
        // The framebuffer's rows run bottom-up.
        setMirrorType(2);
    }

    public void redrawChildren() {
        redraw = true;
    }

    TextureInfo getFrameBufferInfo() {
        return new TextureInfo(frameBuffer, width, height);
    }

    @Override
    public void draw() {
        if (!isVisible() || width <= 0 || height <= 0) {
            return;
        }
        // A missing texture or a size change rebuilds both: createFrameBuffer gives the
        // framebuffer in ids[0] and its colour texture in ids[1].
        if (texture == null || texture.width != width || texture.height != height) {
            clearTextureInfo();
            int[] ids = TextureUtil.getInstance().createFrameBuffer(width, height);
            frameBuffer = ids[0];
            texture = new TextureInfo(ids[1], width, height);
        }
        if (redraw) {
            redraw = false;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            super.draw();
            // Rebinds the outer target. For the screen this is the letterboxed game area: a
            // 720x1280 game on a 1080x2400 screen gives zoom 1.5 and viewport (0, 240, 1080,
            // 1920). Otherwise it is the enclosing ContainerFBO's framebuffer.
            TextureInfo outer = getViewportInfo();
            if (outer == null) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(GlobalData.globalOffsetX, GlobalData.globalOffsetY, (int) (GlobalData.gameWidth * GlobalData.globalZoom), (int) (GlobalData.gameHeight * GlobalData.globalZoom));
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outer.ID);
                GLES20.glViewport(0, 0, outer.width, outer.height);
            }
        }
        drawTexture();
    }

    @Override
    public void clearTextureInfo() {
        super.clearTextureInfo();
        if (frameBuffer != -1) {
            TextureUtil.getInstance().deleteFrameBuffer(frameBuffer);
            frameBuffer = -1;
        }
        redraw = true;
    }
}
