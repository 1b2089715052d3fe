/*
 * Decodes GIF bytes into a list of frame textures and plays them as an animation. load fetches or
 * reuses the file, and loadTexture clears the old frames and calls parseGifData. That method reads
 * the header, then walks the blocks. Each image runs through readImage, decodeImageData (LZW into
 * pixels) and setPixels, which paints onto a shared canvas and snapshots it as a GifFrame. Graphic
 * control fields are instance state: they are set before an image and reset after it. update
 * advances frames by elapsed delay, and draw waits for loadFinish.
 */
package com.engine.openglesengine.display;

import android.graphics.Bitmap;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.GifFrame;
import com.engine.openglesengine.tool.ByteReader;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GifObject extends DisplayObject {
    //绘制rect{ x, y, width, height}中位置和大小
//    {int[]} rect:[0,1,2,3,4,5] 局部的x,y,width,height，重点是[4],[5]这两个是局部边界的最右边和最下面的位置
    private int[] tempRect;
    //    记录解析后颜色数据的数组
    private int[] tempColor;
    //    当前GIF帧的disposal类型
    private int disposal;
    //    当前GIF帧是否启用透明色
    private boolean enableTransparency;
    //    当前GIF帧的延时
    private int delayTime;
    //    背景颜色
    private int bgColor;
    //    全局颜色表
    private int[] globalColorTable;
    //    GIF帧透明标记
    private int transIndex;
    // 背景颜色的角标
    private int bgIndex;
    //    读取数据块的缓冲区
    private byte[] blockData;
    //    当前数据块大小
    private int blockSize;

    //    GIF数据读取工具类
    private ByteReader reader;
    //GIF所有的Frame数据
    private List<GifFrame> frameInfo = new ArrayList<GifFrame>();
    //当前Frame数据
    GifFrame curFrame = null;
    //当前渲染的第几帧
    private int currentFrameIndex = 0;

    //远程图片地址
    private String url = "";
    private boolean loadFinish = false;
    //当前帧循环次数
    private int loopsPlayed = 0;
    //当前帧延时次数
    private int currentDelay = 0;

    /**
     * clearGifColor nulls blockData, so the 256-byte buffer must be allocated after that call;
     * tempRect holds left, top, width, height, right and bottom.
     */
    public GifObject() {
        super();
        clearGifColor();
        blockData = new byte[256];
        resetFrame();
        bgIndex = 0;
        tempRect = new int[6];
    }

    /**
     * These decode buffers are only needed during a parse; decodeImageData reallocates them on
     * demand.
     */
    private void clearDecodeData() {
//用于decodeImageData()的4个数组
        prefix = null;
        suffix = null;
        pixelStack = null;
        pixels = null;
    }

    /**
     * blockData is dropped here as well, so any caller that parses afterwards must allocate a new
     * buffer first, as loadTexture does.
     */
    private void clearGifColor() {
        blockData = null;
        globalColorTable = null;
        bgColor = 0;
    }
    //------------------------------------------  逻辑分析GIF文件  -------------------------------

    /**
     * 一次GIF数据解码成bitmap，分析完成后销毁数据
     * 其中的6个字节文件头标识：字符GIF和版本号87a或者89a
     * 接着7个字节逻辑屏幕标识符：首先是显示屏的宽度、高度，接着是一个压缩字段（标记位），标记位解析后如下：
     * m cr s pixel
     * m：标记位结果用二进制显示其中前1位即是m标记是否有全局颜色表
     * cr：cr接着这3位的cr标识色彩位数
     * s ：s标记是否存在色彩排序
     * pixel：最后三位标识全局颜色表数量
     **/
    public void parseGifData(byte[] data) {
        // Every read helper goes through this field, so it must be set before readGifHeader.
        reader = new ByteReader(data);
//  开始读取Header【6个字节】
        readGifHeader();

        // 每次一帧大小一样的初始化工作，避免帧出现痕迹，变得奇怪的样子
        tempColor = new int[width * height];
        // The canvas matches the logical screen and is shared by all frames, so each frame starts
        // from the previous one's pixels. Without a global color table, bgColor is 0
        // (transparent).
        for (int i = 0; i < tempColor.length; i++) {
            tempColor[i] = bgColor;
        }
//读取文件内容，解GIF文本详细信息
        readGifContents();
        // After parsing, only the per-frame textures remain; the canvas, reader and LZW buffers
        // are released.
        tempColor = null;
        reader.close();
        reader = null;
        clearDecodeData();
        // The first frame shows at once; texture stays null if no image block produced a frame.
        if (!frameInfo.isEmpty()) texture = frameInfo.get(0).texInfo;
        setMirrorType(mirrorType);
        forceRefreshVertex();
        // 每一次处理结束回调
        if (texture != null) {
            successCallback();
        } else if (url.length() > 0) {
            failCallback();
        }
        // Set after the callbacks; draw does nothing until then.
        loadFinish = true;
    }


    @Override
    public void draw() {
        if (!loadFinish) {
            return;
        }
        super.draw();
    }


    @Override
    public void update() {
        super.update();
        curFrame = frameInfo.isEmpty() ? null : frameInfo.get(currentFrameIndex);
        if (curFrame == null) return;
        // 判断当前帧已播放的延时是否达到该帧延时
        currentDelay += (1000 / GlobalData.FPS);
        if (curFrame.delayTime > currentDelay) { // 如果已播放帧延迟未达到该帧帧延迟次数
            return;
        }
        // 判断当前帧已播放的帧循环次数是否小于该帧需帧循环次数
        if (curFrame.loopCount > loopsPlayed) { // 如果当前帧已播放的帧循环次数小于帧循环次数
            loopsPlayed++;
            currentDelay = 0;
            return;
        }
        loopsPlayed = 0;
        currentDelay = 0;
        currentFrameIndex++;
        // Playback wraps to the first frame and repeats endlessly.
        if (currentFrameIndex >= frameInfo.size()) {
            currentFrameIndex = 0;
        }
        texture = frameInfo.get(currentFrameIndex).texInfo;
    }

    // 图片地址相同则直接回调；否则加载，未下载的先下载
    public void load(String path) {
        // Reloading the current path only repeats the success callback; an empty path that equals
        // the initial empty url does nothing.
        if (path.equals(url)) {
            if (path.length() > 0) {
                successCallback();
            }
            return;
        }
        url = path;
        // A download is requested only for a non-empty path that FileUtil reports as not yet
        // downloaded.
        boolean needDownload = path.length() > 0 && !FileUtil.getInstance().checkResDownloaded(url);
        if (needDownload) {
            GlobalData.downloadRes(new String[]{url}, new JSCallback() {
                @Override
                public void callback(JSONObject data) {
                    // The download may finish after destroy, or after another load changed url;
                    // such stale results are ignored.
                    if (GifObject.this.isDestroyed) {
                        return;
                    }
                    if (path.equals(GifObject.this.url)) {
                        loadTexture();
                    }
                }
            }, 1);
        } else {
            loadTexture();
        }
    }

    private void loadTexture() {
        byte[] byteData = FileUtil.getInstance().getData(url);
        // 换图时先删除上一张GIF的帧和纹理，并从第一帧开始播放
        texture = null;
        clearTextureInfo();
        blockData = new byte[256];
        currentFrameIndex = 0;
        loopsPlayed = 0;
        currentDelay = 0;
        parseGifData(byteData);
    }

    /**
     * 回收所有的GL资源，以及Gif相关资源
     */
    @Override
    public void destroy() {
        texture = null;
        super.destroy();
        clearDecodeData();
        tempColor = null;
        tempRect = null;
    }

    @Override
    public void clearTextureInfo() {
        super.clearTextureInfo();
        // Each frame's texture is deleted by ID, skipping null entries, before the list is
        // emptied.
        for (int i = 0; i < frameInfo.size(); i++) {
            GifFrame singleFrame = frameInfo.get(i);
            if (singleFrame != null && singleFrame.texInfo != null) {
                TextureUtil.getInstance().deleteTexture(frameInfo.get(i).texInfo.ID);
            }
        }
        frameInfo.clear();
        clearGifColor();
    }

//    ---------------------------------------------  读取GIF信息  ----------------------

    /**
     * 逐块读取GIF内容（图像、扩展块），直到结束标志或数据结尾
     */
    private void readGifContents() {
        boolean done = false;
        // 如果已经完成单个GIF图解析
        while (!done && !reader.isEnd()) {
            // These are the standard GIF block introducers: 44 for an image descriptor, 33 for an
            // extension, 59 for the trailer. Any other byte is skipped one at a time.
            switch (readByte()) {
                case 44:
                    //在单个 GIF 动画里对应的多个 GIF 图片，都有一个gif图片信息段,标识GIF图段开始
                    readImage();
                    break;
                case 33:
                    // 249 is the graphic control extension and 255 an application extension; other
                    // extensions are skipped up to their zero-length terminator.
                    switch (readByte()) {
                        case 249:
                            readGraphicControlExt();
                            break;
                        case 255:
                            readBlock();
                            String identifier = "";
                            // The application identifier is the first 11 bytes of the first
                            // sub-block.
                            for (int i = 0; i < 11; i++) {
                                identifier += (char) blockData[i];
                            }
                            if (identifier.equals("NETSCAPE2.0")) {
                                readNetscapeExt();
                            } else {
                                skipGifBlock();
                            }
                            break;
                        default: // don't care
                            skipGifBlock();
                            break;
                    }
                    break;
                case 59:
                    //GIF图片的结束标志
                    done = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 读取GIF头开始GIF图解析，不同版本对应的标识：头文件标记6个字节
     * 87a(3个字节) 逻辑屏幕宽度(整个图像的宽) 逻辑屏幕高度(整个图像的高)以及上面的压缩字段,
     * 背景颜色(最大256种颜色的索引)，像素宽高比（若没有=0）
     */
    private void readGifHeader() {
        // 读取前面6 个字节，也就是文件类型标识：字符GIF 以及GIF版本号信息
        reader.read(6, blockData);
        // The signature is only printed, not checked.
        String sign = new String(blockData, 0, 6);
        System.out.println(sign);
        // 逻辑屏幕的宽度和高度。这两个值定义了图形窗口的大小
        width = readShort();
        height = readShort();
//读取全局颜色表信息，（压缩字段，长度默认为1个字节）
        reader.read(3, blockData);
//标志是否有全局颜色表（取第一个字节值为0x80 也就是第一个位）
        boolean hasGCT = (blockData[0] & 0x80) != 0;
//压缩字段
        int packed = blockData[0];
//排序标志（若有全局颜色表 值为0x08）
        boolean sorted = (blockData[0] & 0x08) != 0;
// 全局颜色表大小（最后3位的值）
        int gctSize = 2 << (blockData[0] & 0x07);
// 背景颜色索引【区分是否透明区域】
        bgIndex = blockData[1] & 0xff;
//像素宽高比
        int pixelAspectRatio = blockData[2];
        if (hasGCT) {//表示开启全局颜色表
            //读取全局颜色表
            globalColorTable = readColorTable(gctSize);
            //获取背景颜色对应的颜色值
            bgColor = globalColorTable[bgIndex];
        }
    }

    /**
     * 读取图形控制扩展（Graphic Control Extention）
     * 用于一个GIF图片渲染前的辅助控制信息
     */
    private void readGraphicControlExt() {
//读取块大小
        readByte();
        int packed = reader.readByte();
// 存储方法 【8种】
        disposal = (packed >> 2) & 0x07;
// 透明表示标志
        enableTransparency = (packed & 0x01) != 0;
// 变动延迟时间
        delayTime = readShort();
// 透明表示值索引
        transIndex = readByte();
//块结束符
        readByte();
    }

    /**
     * 解析GIF图片信息部分【解码一个GIF图，当一个Extention或者Application结束再解析下一个】
     */
    private void readImage() {
        //局部从该图片左上角所对应的整个图片的坐标
        tempRect[0] = readShort(); //left
        tempRect[1] = readShort(); //top
        tempRect[2] = readShort(); //width
        tempRect[3] = readShort(); //height
        // Right and bottom are exclusive bounds used by the loops in setPixels.
        tempRect[4] = tempRect[0] + tempRect[2]; //right
        tempRect[5] = tempRect[1] + tempRect[3]; //bottom
//读取标记位，逐位分析
        int packed = reader.readByte();
//标记图片是否有局部颜色表
        boolean hasLocalColorTable = (packed & 0x80) != 0;
// 标记该图是否采用交织编码方式
        boolean interlace = (packed & 0x40) != 0;
// 局部颜色表大小
        int lctSize = 2 << (packed & 0x07);
//颜色表
        int[] act = globalColorTable;
//全局颜色表和局部颜色表 二选一，
        if (hasLocalColorTable) {
//读取局部颜色表信息
            act = readColorTable(lctSize);
        } else if (bgIndex == transIndex) {
            // When the background index is also the transparent index, disposal 2 then clears to
            // transparent rather than to the palette color.
            bgColor = 0;
        }
//         定义一个变量 保存透明索引位置的原始颜色值
        int save = 0;
        if (enableTransparency) {
//            临时存储该透明位置的颜色，在渲染之后赋值回来
            save = act[transIndex];
//            透明位置颜色置为0
            act[transIndex] = 0;
        }
//解码GIF图的图片像素数据，LZW解码后的数据，放入pixels中
        decodeImageData();
//跳过剩余的数据块
        skipGifBlock();
        setPixels(interlace, act);
//        还原透明位置的原始颜色
        if (enableTransparency) {
            act[transIndex] = save;
        }
        // Control fields go back to defaults, so an image without its own graphic control
        // extension gets no delay, disposal or transparency.
        resetFrame();
    }

    /**
     * 读取Netscape扩展块，内容不使用
     */
    private void readNetscapeExt() {
        // Sub-blocks are read until one with size 0; sub-block id 1 carries the two loop-count
        // bytes.
        do {
            readBlock();
            if (blockData[0] == 1) {
//两个字节的循环次数（未使用）
                int b1 = blockData[1];
                int b2 = blockData[2];
            }
            if (blockSize <= 0) {
                break;
            }
        } while (true);
    }


    /**
     * 读取一个数据块：首字节为块大小，随后读取该大小的数据
     */
    private int readBlock() {
        // A size byte is at most 255, so a block always fits the 256-byte buffer; 0 marks a
        // terminator and reads nothing.
        blockSize = readByte();
        int n = 0;
        if (blockSize > 0) {
            n = reader.read(blockSize, blockData);
        }
        return n;
    }

    /**
     * 读取一个字节长度的数据
     */
    private int readByte() {
        // The mask turns Java's signed byte into 0..255.
        return reader.readByte() & 0xff;
    }

    /**
     * 读取颜色表，大小为size
     */
    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            reader.read(3, blockData);
            // Each entry is opaque ARGB built from the R, G and B bytes.
            table[i] = 0xFF000000 | //高位恒定，透明通道
                    (blockData[0] & 0xff) << 16 | //颜色的高8位
                    (blockData[1] & 0xff) << 8 |  //颜色的中8位
                    (blockData[2] & 0xff); //颜色的低位
        }
        return table;
    }

    /**
     * 读取两个字节，无符号
     */
    private int readShort() {
        reader.read(2, blockData);
        // Low byte first, as GIF stores 16-bit fields.
        return (blockData[0] & 0xff) |//前8位
                (blockData[1] & 0xff) << 8;//后8位
    }

    /**
     * Skips variable length blocks up to and including
     * next zero length block.
     */
    private void skipGifBlock() {
        do {
            // Each sub-block's size byte is read and its data skipped; the loop stops after
            // consuming the zero-length terminator.
            blockSize = readByte();
            reader.skip(blockSize);
        } while (blockSize > 0);
    }

    //重置当前帧的控制信息
    private void resetFrame() {
        enableTransparency = false;
        disposal = 0;
        delayTime = 0;
    }

    //////////////////////////////////////// 保存分析结果   ////////////////////////////////

    private void setPixels(boolean isInterlance, int[] ct) {
        // 不超过1像素的图片不生成新帧，只延长上一帧的循环次数（第一张图除外）
        if (tempRect[2] <= 1 && tempRect[3] <= 1 && !frameInfo.isEmpty()) {
            frameInfo.get(frameInfo.size() - 1).loopCount++;
            return;
        }
//根据disposal的值决定是否要显示背景色
        if (disposal == 2) {
            for (int i = 0; i < tempColor.length; i++) {
                tempColor[i] = bgColor;
            }
        }
        // 交织编码时的遍历轮次、行步长和下一行在图片内（相对top）的位置
        int pass = 1;
        int inc = 8;
        int iline = 0;
        for (int i = tempRect[1]; i < tempRect[5]; i++) {
            int line = i;
            if (isInterlance) {
                while (iline >= tempRect[3]) {
                    pass++;
                    switch (pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }
                line = iline + tempRect[1];
                iline += inc;
            }
            // Rows past the image bottom or canvas height are skipped.
            if (line < tempRect[5] && line < height) {
                //该行在整张图颜色数组中的起始位置
                int k = line * width;
                //该行在解码像素中的起始位置
                int pixelsPosition = (i - tempRect[1]) * tempRect[2];
//                循环处理这一行中的每个像素
                for (int kp = tempRect[0]; kp < tempRect[4]; kp++) {
//                        获取该像素对应的颜色值
                    int color = ct[pixels[pixelsPosition++] & 0xff];
                    // Columns past the canvas width are dropped, while pixelsPosition still
                    // advances to stay aligned with the row.
                    if (color != 0 && kp < width) {
                        tempColor[kp + k] = color;
                    }
                }
            }
        }

        // The whole canvas is copied into a new ARGB_4444 bitmap texture, so each frame holds
        // everything painted so far.
        TextureInfo info = TextureInfo.createTextureInfo(Bitmap.createBitmap(tempColor, width, height, Bitmap.Config.ARGB_4444));
        // The frame keeps the delay from the most recent graphic control extension.
        frameInfo.add(new GifFrame(info, delayTime));
    }

    //------------------------------------------  逻辑分析GIF文件  -------------------------------
    private byte[] pixels;
    /**
     * LZW tables: prefix and suffix cover the 4096 codes of 12-bit GIF codes, and pixelStack holds
     * one decoded string in reverse.
     */
    private short[] prefix;
    private byte[] suffix;
    private byte[] pixelStack;

    private void decodeImageData() {
        int NullCode = -1;
//        当前图像的像素总数 width*height
        int npix = tempRect[2] * tempRect[3];
        // The pixel buffer is reused while it is large enough for the current image.
        if (pixels == null || pixels.length < npix) {
            pixels = new byte[npix];
        }
        if (prefix == null) {
            prefix = new short[4096];
        }
        if (suffix == null) {
            suffix = new byte[4096];
        }
        if (pixelStack == null) {
            pixelStack = new byte[4096 + 1];
        }

        //  初始化解码器【1 << data_size是清除码, (1 << data_size) + 1代表end_of_information, (1 << data_size) + 2是第一个用户自定义输入】
//<Image Data>的第一个字节表示LZW编码的最小长度（8以内），然后后面数据流都是以字节为单位
        int data_size = readByte();

//       清除码
        int clear = 1 << data_size;
        int end_of_information = clear + 1;
//第一个用户自定义位置
        int available = clear + 2;
        int old_code = NullCode;
//当前编码位数
        int code_size = data_size + 1;
//当前编码掩码
        int code_mask = (1 << code_size) - 1;
        // Root codes decode to their own index.
        for (int i = 0; i < clear; i++) {
            prefix[i] = 0;
            suffix[i] = (byte) i;
        }

        // 解码 pixels
        int i = 0;
        int pi = 0;
        int top = 0;
        int first = 0;
        int count = 0;
        int datum = 0;
        int bi = 0;
        int bv = 0;
        int data = 0;
//当处理完所有像素时即解析结束
        while (i < npix) {
            // Output waits on the stack; a new code is read only once the stack is empty.
            if (top == 0) {
//                栈为空时读取下一个编码
//                如果残余比特小于对应的编码大小，继续读取字节
                if (bi < code_size) {
//                    当前数据块已读完则读取下一个数据块
                    if (count == 0) {
                        //读取到blockData里，并返回读取数据大小
                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
//数据的初始偏移量为0
                        bv = 0;
                    }
                    // Bytes are appended above the leftover bits, so codes are read least
                    // significant bit first.
                    datum += (blockData[bv] & 0xff) << bi;
                    bv++;
                    count--;
                    bi += 8;
                    continue;
                }

                data = datum & code_mask;  //取出低code_size位作为编码
                datum >>= code_size;  //移除已取出的位
                bi -= code_size;   //剩余位数
                // A code beyond the next free slot is invalid; a code equal to it is handled
                // below.
                if (data > available) { //非法编码
                    break;
                }
                if (data == end_of_information) {  //结束符
                    break;
                }

                if (data == clear) {   //清除码
//                    初始化符号表size
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = NullCode;
                    continue;
                }

                // The first code after a clear is a root code, output directly.
                if (old_code == NullCode) {
//                    入栈
                    pixelStack[top++] = suffix[data];
                    old_code = data;
                    first = data;
                    continue;
                }

                int in_code = data;
                int code = data;
                // A code not yet in the table means the previous string plus that string's own
                // first character.
                if (data == available) {  //编码尚未在字典中
                    pixelStack[top++] = (byte) first;
                    code = old_code;
                }

//                沿前缀链把字符串逆序入栈
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;

                // With all 4096 entries used, decoding stops and the remaining pixels get index 0.
                if (available >= 4096) {
                    break;
                }

                pixelStack[top++] = (byte) first;
                prefix[available] = (short) old_code;
                suffix[available] = (byte) first;
                available++;
                // At a power-of-two boundary the code width grows, e.g. available 512 with mask
                // 511 gives 10 bits and mask 1023; the width stops at 12 bits.
                if ((available & code_mask) == 0 && available < 4096) {
//                    增加一位
                    code_size++;
                    code_mask += available;
                }
                old_code = in_code;
            }

            // Each pass of the loop pops exactly one pixel.
            top--;
//    出栈写入像素
            pixels[pi++] = pixelStack[top];
//已输出像素数增加1
            i++;
        }

        // Pixels missing from short or truncated data are set to index 0.
        for (; pi < npix; pi++) {
            pixels[pi] = 0;
        }
    }
}
