/*
 * One shared instance builds a single sprite shader program per GL context in init, and
 * drawTexture uses that program for every quad, so init has to run on a new context before any
 * draw. deleteTexture only queues ids under the instance lock, so any thread can give textures up,
 * while glDeleteTextures runs in updateTexture or release on the thread that owns the context.
 * createFrameBuffer pairs a new framebuffer with an empty RGBA texture that can later be drawn
 * like any sprite.
 */
package com.engine.openglesengine.tool;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Textures, framebuffers and sprite drawing through GLES20, on the GL thread. Textures given up
 * with deleteTexture are deleted in one go by updateTexture, once per frame.
 */
public class TextureUtil {
    private static final TextureUtil instance = new TextureUtil();
    /**
     * Positions go straight to clip space with z 0 and w 1, and no matrix is applied, so callers
     * must pass corners already in the -1..1 range.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\nattribute vec2 aTexCoord;\nvarying vec2 vTexCoord;\n"
            + "void main() {\n  gl_Position = vec4(aPosition, 0.0, 1.0);\n  vTexCoord = aTexCoord;\n}\n";
    /**
     * All four channels, alpha included, are scaled by uOpacity: a texel (1, 0.5, 0, 1) at opacity
     * 0.5 becomes (0.5, 0.25, 0, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\nuniform sampler2D uTexture;\nuniform float uOpacity;\nvarying vec2 vTexCoord;\n"
            + "void main() {\n  gl_FragColor = texture2D(uTexture, vTexCoord) * uOpacity;\n}\n";

    /**
     * Ids waiting to be deleted; only the synchronized methods read or change this list.
     */
    private final List<Integer> deleteList = new ArrayList<>();
    /**
     * Cached by init and reused by drawTexture; after release the program is 0, but the locations
     * keep their old values.
     */
    private int program, aPosition, aTexCoord, uTexture, uOpacity;

    public static TextureUtil getInstance() {
        return instance;
    }

    /**
     * Builds the sprite program for a new GL context.
     */
    public void init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uTexture = GLES20.glGetUniformLocation(program, "uTexture");
        uOpacity = GLES20.glGetUniformLocation(program, "uOpacity");
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colours are premultiplied by the opacity in the shader.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Deletes the textures given up and forgets the program.
     */
    public synchronized void release() {
        // Queued deletions are flushed first, so textures given up before the context goes away
        // are still deleted.
        updateTexture();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            // Reset to 0 so a second release skips glDeleteProgram.
            program = 0;
        }
    }

    public synchronized void updateTexture() {
        if (deleteList.isEmpty()) {
            return;
        }
        // The queue is copied into an int array for one glDeleteTextures call, so queued ids 5 and
        // 7 become {5, 7} and are deleted together.
        int[] ids = new int[deleteList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = deleteList.get(i);
        }
        // Cleared while the lock is held, so no id is passed to glDeleteTextures twice.
        deleteList.clear();
        GLES20.glDeleteTextures(ids.length, ids, 0);
    }

    public synchronized void deleteTexture(int id) {
        deleteList.add(id);
    }

    /**
     * A framebuffer with a texture of the given size as its colour buffer: {framebuffer, texture}.
     */
    public int[] createFrameBuffer(int width, int height) {
        // Index 0 receives the framebuffer and index 1 the texture, and the array is returned in
        // that order.
        int[] ids = new int[2];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        // A null pixel pointer allocates width × height RGBA storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0);
        // Unbinding makes later drawing go to the default framebuffer again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ids;
    }

    /**
     * Only the framebuffer is deleted; the texture from createFrameBuffer has to be given up
     * separately through deleteTexture.
     */
    public void deleteFrameBuffer(int id) {
        GLES20.glDeleteFramebuffers(1, new int[]{id}, 0);
    }

    /**
     * Draws a textured quad: 4 corners (triangle strip) in GL coordinates of the current viewport.
     */
    public void drawTexture(int textureId, FloatBuffer vertex, FloatBuffer texCoord, float opacity) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, the unit made active above.
        GLES20.glUniform1i(uTexture, 0);
        GLES20.glUniform1f(uOpacity, opacity);
        // Both buffers are read tightly packed from their current position, two floats per corner,
        // so each must hold at least 8 floats for the 4 strip vertices.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texCoord);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
