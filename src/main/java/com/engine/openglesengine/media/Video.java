/*
 * Draws a video file as a display object, in one of two modes fixed at construction. In player
 * mode a MediaPlayer renders into a SurfaceTexture bound to an external texture. In codec mode a
 * MediaExtractor and MediaCodec decode frames into byte arrays, which are split into Y, U and V
 * planes and drawn from three textures. play only records the path and starts a download if
 * needed. update loads the video lazily once it is downloaded, and draw advances decoding or
 * latches the newest surface frame. Finish and failure are reported through _finish, the finish
 * callback and the inherited success and fail callbacks.
 */
package com.engine.openglesengine.media;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.DisplayObject;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.openglesengine.tool.ToolsUtil;

import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONObject;

public class Video extends BaseObject {

    private MediaPlayer videoPlayer;
    private MediaCodec decoder;
    private MediaExtractor videoExtractor;
    private MediaCodec.BufferInfo info;
    private ByteBuffer[] decoderInputBuffers;
    private ByteBuffer[] decoderOutputBuffers;
    private boolean decoderMode;//false为MediaPlayer,true为MediaCodec

    private int decodeStatus;//0为等待不解码,1为等待显示,2为解码下一帧
    /**
     * Index from the last output dequeue, released only when that frame's display time arrives; -1
     * after a reset, and negative codec status codes otherwise.
     */
    private int decodeOutBufferIndex;
    private boolean inputEnded = false;//true once the end-of-stream input is queued
    /**
     * Wall-clock millis when decoding started or looped; frame presentation times are compared
     * with the milliseconds elapsed since then.
     */
    private long videoStart;
    private String path;
    /**
     * Stays -1 when the file has no video track, which fails the load.
     */
    private int trackNum = -1;
    private boolean resDownloaded = false;
    /**
     * Set as soon as a load attempt begins, not when it succeeds.
     */
    private boolean resLoaded = false;
    private FileInputStream fis;

    /**
     * Starts true so updateMediaCodec does nothing before play.
     */
    private boolean _finish = true;
    /**
     * Set by the SurfaceTexture listener in player mode and set directly at load in codec mode;
     * draw and update do nothing while it is false.
     */
    private boolean frameAvailable = false;
    private boolean needShow = false;
    private boolean loop = false;
    private boolean isPaused = false;
    private int externalTextureId;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    /**
     * 32 bytes hold eight floats, an x and y for each of the four corners.
     */
    private FloatBuffer _vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private FloatBuffer _coordinateBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private JSCallback finishCallBack;

    //for mediaCodec
    private byte[] frameData;
    private int[] textureYUV;
    private int videoWidth;
    private int videoHeight;
    private int decodeWidth;
    private int decodeHeight;
    //y数据大小为解码宽*解码高；u、v数据各为其四分之一
    private byte[] dataY;
    private byte[] dataU;
    private byte[] dataV;

    public Video(boolean mode){
        super();

        // Texture coordinates for the four corners in the order (0,0), (1,0), (0,1), (1,1).
        _coordinateBuffer.put(new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});
        ((Buffer) _coordinateBuffer).position(0);
        externalTextureId = TextureUtil.getInstance().createVideoTexture();
        surfaceTexture = new SurfaceTexture(externalTextureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                frameAvailable = true;
            }
        });
        surface = new Surface(surfaceTexture);

        this.decoderMode = mode;
        // Codec mode creates no MediaPlayer; its decoder is built later in loadMediaCodec.
        if(!mode) this.initMediaPlayer();
    }

    private void checkDecoderBufferUpdate(){
        decodeStatus = 2;
        // Waits up to 10000 microseconds (10 ms) for a decoded frame.
        decodeOutBufferIndex = decoder.dequeueOutputBuffer(info, 10000);
        if(decodeOutBufferIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
            // Only a real buffer index whose flags lack end of stream is copied; on a status code
            // decodeStatus stays 2, so the next call tries again.
            if((decodeOutBufferIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) && (decodeOutBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) && ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)){
                ByteBuffer buffer = this.decoderOutputBuffers[decodeOutBufferIndex];
                // frameData is reallocated only when the frame size changes, so steady playback
                // reuses one array.
                if(frameData == null || frameData.length != info.size){
                    frameData = new byte[info.size];
                }
                buffer.get(frameData);
                ((Buffer) buffer).position(info.offset);
                ((Buffer) buffer).rewind();
                this.parseYUVData(frameData);
                decodeStatus = 1;
            }
        }else{
            // The cached output array is refetched when the codec reports that its buffers
            // changed.
            decoderOutputBuffers = decoder.getOutputBuffers();
        }
        // At end of stream a looping video seeks back, restarts the clock and flushes the decoder
        // to drop old frames and timestamps, while a non-looping one gets status 0, stops
        // decoding and finishes as in player mode.
        if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
            if(loop){
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                videoStart = System.currentTimeMillis();
                decoder.flush();
                inputEnded = false;
                // A fresh BufferInfo clears the end-of-stream flag, which the final check would
                // otherwise still see after a dequeue that returns no buffer.
                info = new MediaCodec.BufferInfo();
                decodeOutBufferIndex = -1;
                decodeStatus = 2;
            }else{
                decodeStatus = 0;
                needShow = false;
                _finish = true;
                finishCB();
            }
        }
    }

    private void closeStream(){
        if(fis != null){
            try {
                fis.close();
            }catch (Exception e){}
            fis = null;
        }
    }

    private void finishCB(){
        if(finishCallBack != null) finishCallBack.callback(null);
    }

    /**
     * Reads MIME type and size from the chosen track and returns false when no decoder exists for
     * that type. configure gets no surface, so frames come out as byte buffers.
     */
    private boolean initDecoder(){
        MediaFormat format = videoExtractor.getTrackFormat(trackNum);
        String mime = format.getString(MediaFormat.KEY_MIME);
        videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        try{
            decoder = MediaCodec.createDecoderByType(mime);
        }catch(Exception e){
            System.out.println("not support mime!");
        }
        if(decoder == null) return false;

        decoder.configure(format, null, null, 0);

        // Stride and slice height may be missing from the output format; the catch and the zero
        // check both fall back to the track's width and height.
        MediaFormat outFormat = decoder.getOutputFormat();
        try {
            decodeWidth = outFormat.getInteger(MediaFormat.KEY_STRIDE);
            decodeHeight = outFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
        }catch (Exception e){
            decodeWidth = 0;
            decodeHeight = 0;
        }
        if(decodeWidth == 0 || decodeHeight == 0){
            decodeWidth = videoWidth;
            decodeHeight = videoHeight;
        }
        // Rounds up to a multiple of 16, so the planes never come out smaller than the frame: 1080
        // gives (1095 / 16) * 16 = 1088, 1920 stays 1920 and 854 becomes 864.
        decodeWidth = (decodeWidth + 15) / 16 * 16;
        decodeHeight = (decodeHeight + 15) / 16 * 16;
        // For 1920x1088 the Y plane is 2088960 bytes and U and V are 522240 bytes each.
        int dataLengthU = decodeWidth / 2 * decodeHeight / 2;
        int dataLengthV = decodeWidth / 2 * decodeHeight / 2;
        dataY = new byte[decodeWidth * decodeHeight];
        dataU = new byte[dataLengthU];
        dataV = new byte[dataLengthV];

        decoder.start();
        return true;
    }

    private boolean initExtractor(){
        videoExtractor = new MediaExtractor();
        try{
            // A null stream fails at getFD, and the exception makes the load fail; loadFailed then
            // closes any stream that did open.
            fis = FileUtil.getInstance().getMediaStream(path);
            videoExtractor.setDataSource(this.fis.getFD());
        }catch (Exception e){
            return false;
        }

        //检索到视频轨道
        for(int i = 0; i < videoExtractor.getTrackCount(); i++){
            MediaFormat format = videoExtractor.getTrackFormat(i);
            // The first track whose MIME type starts with "video/" is chosen, and audio tracks are
            // skipped.
            if(format.getString(MediaFormat.KEY_MIME).startsWith("video/")){
                this.trackNum = i;
                break;
            }
        }
        if(this.trackNum == -1) return false;
        videoExtractor.selectTrack(trackNum);
        return true;
    }

    private void initMediaPlayer(){
        System.out.println("sal video init");
        videoPlayer = new MediaPlayer();
        videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        videoPlayer.setSurface(surface);
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            public void onPrepared(MediaPlayer mediaPlayer){
                System.out.println("sal video trigger prepared");
                // Size is known only once the player is prepared, so the vertices are rebuilt
                // after width and height are set.
                width = mediaPlayer.getVideoWidth();
                height = mediaPlayer.getVideoHeight();
                mediaPlayer.start();
                needShow = true;
                resLoaded = true;
                successCallback();
                forceRefreshVertex();
            }
        });
        videoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
            public void onSeekComplete(MediaPlayer mediaPlayer){
                System.out.println("sal video trigger seek");
                mediaPlayer.start();
                needShow = true;
            }
        });
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mediaPlayer){
                System.out.println("sal video trigger complete");
                // With looping, seeking to 0 leads to onSeekComplete, which starts playback again.
                if(loop){
                    mediaPlayer.seekTo(0);
                }else{
                    needShow = false;
                    frameAvailable = false;
                    _finish = true;
                    closeStream();
                    finishCB();
                }
            }
        });
        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra){
                System.out.println("sal video error(what, extra): (" + what + "," + extra + ")");
                _finish = true;
                closeStream();
                failCallback();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener after failCallback.
                return true;
            }
        });
    }

    private void loadFailed(){
        _finish = true;
        closeStream();
        failCallback();
    }

    private void loadMediaCodec(){
        if(!this.initExtractor()){
            this.loadFailed();
            return;
        }
        if(!this.initDecoder()){
            this.loadFailed();
            return;
        }

        // Y, U and V textures in that order, matching the plane arrays passed to drawVideoYUV.
        textureYUV = new int[3];
        textureYUV[0] = TextureUtil.getInstance().createTexture();
        textureYUV[1] = TextureUtil.getInstance().createTexture();
        textureYUV[2] = TextureUtil.getInstance().createTexture();

        needShow = true;
        // Codec mode has no surface callback, so frames are marked available at once for draw and
        // update to proceed.
        frameAvailable = true;

        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputBuffers = decoder.getOutputBuffers();
        info = new MediaCodec.BufferInfo();
        // The clock starts at load, so each frame waits until its presentation time has passed
        // since this moment.
        videoStart = System.currentTimeMillis();
        decodeStatus = 2;
        decodeOutBufferIndex = -1;
        width = videoWidth;
        height = videoHeight;
        forceRefreshVertex();
    }

    private void loadMediaPlayer(){
        System.out.println("sal video load res");
        try {
            // A null stream or a failing prepare throws, and the catch reports the load as failed.
            this.fis = FileUtil.getInstance().getMediaStream(this.path);
            videoPlayer.reset();
            videoPlayer.setLooping(loop);
            videoPlayer.setDataSource(fis.getFD());
            videoPlayer.prepare();
        }catch (Exception e){
            e.printStackTrace();
            this.loadFailed();
        }
    }

    private void loadVideo(){
        // Loading waits for the download and runs at most once, because resLoaded is set first and
        // a load that fails is not retried on later frames; it finishes with the fail callback.
        if(!this.resDownloaded) return;
        if(this.resLoaded) return;
        this.resLoaded = true;

        this.closeStream();
        if(this.decoderMode){
            this.loadMediaCodec();
        }else{
            this.loadMediaPlayer();
        }
    }

    /**
     * Assumes a Y plane of decodeWidth*decodeHeight bytes followed by interleaved U,V pairs; even
     * bytes go to U and odd to V. For 16x16, Y is 256 bytes and the loop reads bytes 256 to 383,
     * so data must be at least one and a half times the Y length.
     */
    private void parseYUVData(byte[] data){
        int dataLengthY = dataY.length;
        System.arraycopy(data, 0, dataY, 0, dataLengthY);
        int UVLength = this.decodeWidth * this.decodeHeight / 4;
        for(int i = 0; i < UVLength; i++){
            dataU[i] = data[dataLengthY + i * 2];
            dataV[i] = data[dataLengthY + i * 2 + 1];
        }
    }

    private void readDecoderBuffer(){
        // Feeds at most one sample per call; after end of stream is queued, input stops until a
        // looping flush clears inputEnded.
        if(inputEnded) return;
        int inputBufferIndex = decoder.dequeueInputBuffer(10 * 1000);
        // With no free input buffer within 10 ms, the sample stays in the extractor for the next
        // call.
        if(inputBufferIndex < 0) return;
        ByteBuffer buffer = decoderInputBuffers[inputBufferIndex];
        int sampleSize = videoExtractor.readSampleData(buffer, 0);
        if(sampleSize < 0){
            decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputEnded = true;
        }else{
            decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, videoExtractor.getSampleTime(), 0);
            videoExtractor.advance();
        }
    }

    private void releaseMediaCodec(){
        // Setting _finish first makes updateMediaCodec return before it can reach the nulled
        // decoder.
        _finish = true;
        if(decoder != null){
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if(videoExtractor != null){
            videoExtractor.release();
            videoExtractor = null;
        }
    }

    private void releaseMediaPlayer(){
        if(videoPlayer == null) return;
        videoPlayer.stop();
        videoPlayer.release();
        videoPlayer = null;
    }

    private void updateMediaCodec(){
        if(_finish) return;
        switch(decodeStatus){
            case 0://等待不解码
                break;
            case 1:
                //未到显示时间则继续等待
                if(info.presentationTimeUs != 0 && info.presentationTimeUs / 1000 > System.currentTimeMillis() - videoStart) return;
                // The output buffer goes back to the codec only after its data was copied and its
                // time reached; false means it is not rendered to a surface.
                if(decodeOutBufferIndex >= 0){
                    decoder.releaseOutputBuffer(decodeOutBufferIndex, false);
                    decodeStatus = 2;
                }
                this.readDecoderBuffer();
                this.checkDecoderBufferUpdate();
                break;
            default:
                this.readDecoderBuffer();
                this.checkDecoderBufferUpdate();
                break;
        }
    }

    /**
     * Builds the rectangle in pixels, shifted by the anchor fraction of the scaled size, and
     * converts it against the parent's viewport, or the game size without one. With x 100, width
     * 200, zoomX 1 and anchorX 0.5, it spans 0 to 200.
     */
    private void updateVertex(){
        BaseInfo info = this.getBaseInfo();
        float _x = info.x;
        float _y = info.y;
        float _zoomX = info.zoomX;
        float _zoomY = info.zoomY;

        TextureInfo viewport = null;
        if(parent != null) viewport = parent.getViewportInfo();

        if(_anchorX != 0.0f || _anchorY != 0.0f){
            _x = _x - _anchorX * width * _zoomX;
            _y = _y - _anchorY * height * _zoomY;
        }
        int screenW = GlobalData.gameWidth;
        int screenH = GlobalData.gameHeight;
        float[] vertices = new float[]{_x, _x + width * _zoomX, _y, _y + height * _zoomY};
        if(viewport != null){
            screenW = viewport.width;
            screenH = viewport.height;
        }
        ToolsUtil.getInstance().setCoordinateArray(_vertexBuffer, 0, vertices, screenW, screenH);
        ((Buffer) _vertexBuffer).position(0);
        this._needRefreshVertex = false;
    }

    public boolean checkFinish(){
        return this._finish;
    }

    @Override
    public void destroy(){
        super.destroy();

        // Mode-specific objects are released first, then the stream, surfaces and textures used by
        // both modes.
        if(this.decoderMode){
            this.releaseMediaCodec();
        }else{
            this.releaseMediaPlayer();
        }

        this.closeStream();
        if(surfaceTexture != null){
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if(surface != null){
            surface.release();
            surface = null;
        }
        if(this.externalTextureId >= 0){
            TextureUtil.getInstance().deleteTexture(externalTextureId);
        }
        if(textureYUV != null){
            for(int id : textureYUV) TextureUtil.getInstance().deleteTexture(id);
            textureYUV = null;
        }
        this.finishCallBack = null;
        this.isPaused = false;
    }

    @Override
    public void draw(){
        if(!resLoaded) return;
        if(!isVisible()) return;
        if(!needShow) return;
        if(!frameAvailable) return;
        if(this.decoderMode){
            // Decoding runs inside draw, so decoding advances only as often as draw is called.
            this.updateMediaCodec();
            // Stays null until the first frame has been copied out of the decoder.
            if(frameData == null) return;
            TextureUtil.getInstance().drawVideoYUV(textureYUV, _vertexBuffer, _coordinateBuffer, opacity, dataY, dataU, dataV, videoWidth, videoHeight);
        }else{
            // Latches the newest frame from the player onto the external texture before drawing
            // it.
            surfaceTexture.updateTexImage();
            TextureUtil.getInstance().drawVideo(externalTextureId, _vertexBuffer, _coordinateBuffer, opacity);
        }
    }

    public void pause(){
        if(!needShow) return;
        if(isPaused) return;
        if(decoderMode) return;//mediaCodec模式不暂停
        this.videoPlayer.pause();
        this.isPaused = true;
    }

    public void play(String url, boolean isLoop){
        // Only records the request; update starts loading through loadVideo once resDownloaded is
        // true.
        this.path = url;
        this.loop = isLoop;
        this._finish = false;
        this.resDownloaded = FileUtil.getInstance().checkResDownloaded(url);
        if(!this.resDownloaded){
            GlobalData.downloadRes(new String[]{url}, new JSCallback() {
                @Override
                public void callback(JSONObject info) {
                    resDownloaded = true;
                }
            }, 1);
        }
    }

    public void resume(){
        if(!needShow) return;
        if(!isPaused) return;
        if(decoderMode) return;
        this.videoPlayer.start();
        this.isPaused = false;
    }

    public void setFinishCallBack(JSCallback cb){
        this.finishCallBack = cb;
    }

    @Override
    public void update(){
        // Runs every frame; after the first load attempt the resLoaded flag makes it return at
        // once.
        this.loadVideo();
        if(!resLoaded) return;
        if(!isVisible()) return;
        if(!needShow) return;
        if(!frameAvailable) return;
        super.update();
        // Vertices are rebuilt only when flagged, e.g. after the size becomes known at load.
        if(this._needRefreshVertex) this.updateVertex();
    }

}
