/*
 * Draws one textured quad per element. drawTexture turns the position, size and anchor from
 * getBaseInfo into four corners, rotates them about a centre and maps them to clip space of the
 * current target. It then hands them, with the mirrored texture coordinates, to TextureUtil. The
 * target is the screen's game area or, found by walking up the parents, the framebuffer of the
 * nearest ContainerFBO. The texture is owned here and deleted by clearTextureInfo and destroy.
 */
package com.engine.openglesengine.display;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.openglesengine.tool.ToolsUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An element drawn as its texture, stretched to its size, with anchor, scale, rotation, opacity and
 * mirroring, into the screen or the framebuffer of the nearest ContainerFBO.
 */
public class DisplayObject extends BaseObject {
    protected TextureInfo texture;
    /** 0 none, 1 horizontal, 2 vertical, 3 both. */
    protected int mirrorType;
    protected boolean isDestroyed;
    /**
     * Reused every frame. Each direct, native-order buffer of 8 floats holds four x,y pairs for
     * GL.
     */
    private final float[] vertex = new float[8];
    private final FloatBuffer vertexBuffer = createBuffer();
    private final FloatBuffer texCoordBuffer = createBuffer();

    public DisplayObject() {
        super();
        setMirrorType(0);
    }

    private static FloatBuffer createBuffer() {
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setMirrorType(int type) {
        mirrorType = type;
        // Bit 1 swaps u and bit 2 swaps v: type 3 gives l = t = 1 and the coordinates 1,1, 0,1,
        // 1,0, 0,0.
        float l = (type & 1) != 0 ? 1 : 0, t = (type & 2) != 0 ? 1 : 0;
        // Corner order: left-top, right-top, left-bottom, right-bottom (a triangle strip).
        texCoordBuffer.put(new float[]{l, t, 1 - l, t, l, 1 - t, 1 - l, 1 - t}).position(0);
        forceRefreshFBO();
    }

    @Override
    public void draw() {
        if (isVisible()) {
            drawTexture();
        }
    }

    protected void drawTexture() {
        if (texture == null || getOpacity() <= 0) {
            return;
        }
        BaseInfo info = getBaseInfo();
        float w = width * info.zoomX, h = height * info.zoomY;
        // Anchors are fractions of the scaled size: width 100, zoom 2 and anchor 0.5 at x 300 put
        // the left edge at 200.
        float x = info.x - _anchorX * w, y = info.y - _anchorY * h;
        float cx = x + w / 2, cy = y + h / 2;
        // Without a set offset the quad turns around its own centre; otherwise the offsets are
        // fractions of the scaled size.
        if (rotateCenterXOff >= 0 || rotateCenterYOff >= 0) {
            cx = x + rotateCenterXOff * w;
            cy = y + rotateCenterYOff * h;
        }
        float angle = getCurAngle();
        float[] px = {x, x + w, x, x + w}, py = {y, y, y + h, y + h};
        TextureInfo viewport = getViewportInfo();
        float vw = viewport == null ? GlobalData.gameWidth : viewport.width;
        float vh = viewport == null ? GlobalData.gameHeight : viewport.height;
        for (int i = 0; i < 4; i++) {
            float rx = px[i], ry = py[i];
            if (angle != 0) {
                rx = ToolsUtil.getInstance().getClockwisePointX(px[i], py[i], cx, cy, angle);
                ry = ToolsUtil.getInstance().getClockwisePointY(px[i], py[i], cx, cy, angle);
            }
            // Game y grows downward and clip y grows upward: with vw 720, x 180 maps to -0.5, and
            // y 0 maps to 1.
            vertex[i * 2] = rx / vw * 2 - 1;
            vertex[i * 2 + 1] = 1 - ry / vh * 2;
        }
        vertexBuffer.put(vertex).position(0);
        TextureUtil.getInstance().drawTexture(texture.ID, vertexBuffer, texCoordBuffer, getOpacity());
    }

    @Override
    public void destroy() {
        isDestroyed = true;
        clearTextureInfo();
        super.destroy();
    }

    public void clearTextureInfo() {
        if (texture != null) {
            TextureUtil.getInstance().deleteTexture(texture.ID);
            texture = null;
        }
    }

    /**
     * The framebuffer and size of the nearest ContainerFBO above, or null when drawing to the
     * screen.
     */
    public TextureInfo getViewportInfo() {
        for (DisplayObject p = parent; p != null; p = p.parent) {
            if (p instanceof ContainerFBO) {
                return ((ContainerFBO) p).getFrameBufferInfo();
            }
        }
        return null;
    }
}
