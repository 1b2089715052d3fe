package com.engine.openglesengine.data;

import com.engine.openglesengine.base.TextureInfo;

/**
 * One decoded GIF frame: its texture, how long it shows and how many more times it is held.
 */
public class GifFrame {
    public TextureInfo texInfo;
    // 帧延时（毫秒）
    public int delayTime;
    // 额外循环次数
    public int loopCount = 0;

    public GifFrame(TextureInfo texInfo, int delayTime) {
        this.texInfo = texInfo;
        // The GIF gives the delay in hundredths of a second; GifObject.update counts milliseconds.
        this.delayTime = delayTime * 10;
    }
}
