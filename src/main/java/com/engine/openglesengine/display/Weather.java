/*
 * Draws an animated weather layer, either rain, wind streaks or snow, as a Graphic. setWeatherType
 * only records the requested type. The next update() compares it with the active type and, on a
 * change, rebuilds the geometry through the matching init method, then advances it on every
 * update. Rain and wind are line lists in this object plus the two extra Graphic layers in
 * _levels. Snow uploads per-particle data to a GPU buffer and draws it with the texture loaded
 * from the constructor URL. draw() targets the parent's viewport framebuffer when one exists, then
 * restores the default framebuffer and the game viewport.
 */
package com.engine.openglesengine.display;

import android.opengl.GLES20;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.openglesengine.tool.ToolsUtil;

import java.nio.FloatBuffer;

import org.json.JSONObject;

public class Weather extends Graphic{
    /**
     * Active type as dispatched by the switches: 1 wind, 2 rain, 3 snow; 0 or any other value
     * draws nothing.
     */
    private int _weatherType = 0;
    /**
     * Requested type, applied by initWeather on the next update.
     */
    private int _nextType = 0;
    /**
     * Line or particle count, overwritten by each init method (30 rain, 10 wind, 90 snow).
     */
    private int _totalCount = 30;
    /**
     * Pixel step per frame; the update methods convert these speeds to per-frame offsets by
     * dividing by the game size.
     */
    private int _speedY = 0;
    private int _speedX = 0;
    /**
     * Snow only: gravity, wind and time are handed to drawParticle on each draw.
     */
    private float gravity;
    private float wind;
    private float time;
    /**
     * Stays -1 until loadTexture succeeds, and drawSnow skips while it is -1.
     */
    private int textureID;
    /**
     * GPU buffer holding snow particle data; -1 until initSnow creates it.
     */
    private int bufferDataID;
    private String snowURL;
    /**
     * Two extra line layers drawn after this object's own lines, each with its own random
     * positions and color.
     */
    private Graphic[] _levels = {new Graphic(),new Graphic()};

    public Weather(String url){
        textureID = -1;
        bufferDataID = -1;
        gravity = 0;
        wind = 0;
        time = 0;
        // Without a URL no texture is ever loaded, so snow never draws, while rain and wind still
        // work.
        if(url != null && url.length()>0) {
            snowURL = url;
            if(!FileUtil.getInstance().checkResDownloaded(snowURL)){
                String[] sendArr = new String[]{
                        snowURL
                };
                // The download result is ignored; loadTexture runs whenever the callback fires.
                JSCallback callback = new JSCallback() {
                    @Override
                    public void callback(JSONObject result) {
                        loadTexture();
                    }
                };
                GlobalData.downloadRes(sendArr, callback, 0);
            }else {
                loadTexture();
            }
        }
    }

    private void loadTexture(){
        TextureInfo info = TextureUtil.getInstance().addTextureMap(snowURL);
        // A null result leaves textureID at -1, which keeps drawSnow from drawing.
        if(info!=null){
            textureID = info.ID;
        }
    }

    @Override
    public void destroy(){
        super.destroy();
        // Each layer is destroyed before the array is dropped, so the layer resources are released
        // along with this object's own.
        if(_levels!=null){
            for(int i=0;i<_levels.length;i++){
                _levels[i].destroy();
                _levels[i] = null;
            }
            _levels = null;
        }
        TextureUtil.getInstance().deleteTexture(snowURL);
        TextureUtil.getInstance().deleteBuffer(bufferDataID);
        textureID = -1;
        bufferDataID = -1;
        gravity = 0;
        wind = 0;
        time = 0;
        snowURL = "";
    }

    /**
     * Nothing is rebuilt here; the change takes effect in initWeather at the next update().
     */
    public void setWeatherType(int type){
        _nextType = type;
    }

    private void initRain(){
        _totalCount = 30;
        _speedX = 4;
        _speedY = 30;
        // Each line is 4 floats: start x, start y, end x, end y, in pixels.
        int vInfoLen = (4*_totalCount);
        float[] vArray = new float[vInfoLen];
        // The width is split into one column per line. With width 720 and 30 lines, perX is 24,
        // and every line starts at column start plus the same random offset of 0 to 23.
        int perX = GlobalData.gameWidth/_totalCount;
        int beginOffset = (int)(Math.random()*perX);
        int i=0;
        int n=0;
        int baseIndex = 0;
        int oneR = 0;
        int oneG = 0;
        for(i=0;i<_totalCount;i++){
            n = (int)(Math.random()*GlobalData.gameHeight);
            baseIndex = i*4;
            vArray[baseIndex] = i*perX+beginOffset;
            vArray[baseIndex+1] = n;
            vArray[baseIndex+2] = vArray[baseIndex]-_speedX;
            vArray[baseIndex+3] = vArray[baseIndex+1]+_speedY;
        }
        setLinesInfo(vArray,0xFFFFFFFF);
        int levelNum = _levels.length;
        for(int l=0;l<levelNum;l++) {
            // With two levels, l=0 gives (1+1)*255/2 = 255, so color 0xFFFFFFFF. l=1 gives 765/2 =
            // 382, and 382 & 0xFF = 126, so 0x7E7E7E7E, a dimmer layer.
            oneR = (((levelNum/2+(l+1))*255)/levelNum) & 0xFF;
            oneG = oneR;
            for (i = 0; i < _totalCount; i++) {
                n = (int) (Math.random() * perX);
                int g = (int) (Math.random() * GlobalData.gameHeight);
                baseIndex = i * 4;
                vArray[baseIndex] = n + (i * perX);
                vArray[baseIndex + 1] = g;
                vArray[baseIndex + 2] = vArray[baseIndex] - _speedX;
                vArray[baseIndex + 3] = vArray[baseIndex + 1] + _speedY;
            }
            _levels[l].setLinesInfo(vArray, (oneR<<24) | (oneR<<16) | (oneR<<8) | oneG);
        }
    }

    private void updateRain(){
        // Per-frame movement in the normalized coordinates stored in _vertexInfo, for example
        // 4/720 ≈ 0.0056 in x on a 720-wide game.
        float perX = (_speedX*1.0F)/GlobalData.gameWidth;
        float perY = (_speedY*1.0F)/GlobalData.gameHeight;
        int i=0,baseIndex=0;
        int perX2 = GlobalData.gameWidth/_totalCount;
        for(i=0;i<_totalCount;i++){
            baseIndex = i*4;
            // A drop whose start y has passed the bottom (-1) restarts at the top (y = 1), in a
            // random spot of the column one to the right of its index, with its end two steps
            // lower.
            if(_vertexInfo[baseIndex+1]<=-1f){
                _vertexInfo[baseIndex] = ToolsUtil.getInstance().convertCoordinateX(perX2*(i+1)+(int)(perX2*Math.random()));
                _vertexInfo[baseIndex+2] = _vertexInfo[baseIndex]-perX;
                _vertexInfo[baseIndex+1] = 1;
                _vertexInfo[baseIndex+3] = _vertexInfo[baseIndex+1]-perY*2;
            }else {
                _vertexInfo[baseIndex] -= perX;
                _vertexInfo[baseIndex + 2] -= perX;
                _vertexInfo[baseIndex + 1] -= perY;
                _vertexInfo[baseIndex + 3] -= perY;
            }
            // Each level runs the same fall-and-restart rule on its own vertices, at the same
            // index.
            for(int l=0;l<_levels.length;l++) {
                if (_levels[l]._vertexInfo[baseIndex + 1] <= -1f) {
                    _levels[l]._vertexInfo[baseIndex] = ToolsUtil.getInstance().convertCoordinateX(perX2*(i+1)+(int)(perX2*Math.random()));
                    _levels[l]._vertexInfo[baseIndex + 2] = _levels[l]._vertexInfo[baseIndex] - perX;
                    _levels[l]._vertexInfo[baseIndex + 1] = 1;
                    _levels[l]._vertexInfo[baseIndex + 3] = _levels[l]._vertexInfo[baseIndex + 1] - perY*2;
                } else {
                    _levels[l]._vertexInfo[baseIndex] -= perX;
                    _levels[l]._vertexInfo[baseIndex + 2] -= perX;
                    _levels[l]._vertexInfo[baseIndex + 1] -= perY;
                    _levels[l]._vertexInfo[baseIndex + 3] -= perY;
                }
            }
        }
        // Vertex edits finish before bindBuffer and update run, first for this object and then for
        // each level.
        bindBuffer();
        for(i=0;i<_levels.length;i++){
            _levels[i].bindBuffer();
        }
        super.update();
        for(i=0;i<_levels.length;i++){
            _levels[i].update();
        }
    }

    private void initWind(){
        _totalCount = 10;
        _speedX = 30;
        _speedY = 16;
        int vInfoLen = (4*_totalCount);
        float[] vArray = new float[vInfoLen];
        // Rows span height plus width/30. With 1280x720, (1280+24)/10 = 130 px per row, and each
        // streak's end sits 120 px right of and 64 px above its start.
        int perY = (GlobalData.gameHeight+GlobalData.gameWidth/30)/_totalCount;
        int beginOffset = (int)(Math.random()*perY);
        int i=0;
        int n=0;
        int baseIndex = 0;
        int oneR = 0;
        int oneG = 0;
        for(i=0;i<_totalCount;i++){
            n = (int)(Math.random()*GlobalData.gameWidth);
            baseIndex = i*4;
            vArray[baseIndex] = n;
            vArray[baseIndex+1] = i*perY+beginOffset;
            vArray[baseIndex+2] = vArray[baseIndex]+_speedX*4;
            vArray[baseIndex+3] = vArray[baseIndex+1]-_speedY*4;
        }
        setLinesInfo(vArray,0xFFFFFFFF);
        int levelNum = _levels.length;
        for(int l=0;l<levelNum;l++) {
            oneR = ((levelNum/2+(l+1))*255)/levelNum;
            oneG = oneR;
            for (i = 0; i < _totalCount; i++) {
                n = (int) (Math.random() * perY);
                int g = (int) (Math.random() * GlobalData.gameWidth);
                baseIndex = i * 4;
                vArray[baseIndex] = g;
                vArray[baseIndex + 1] = n + (i * perY);
                vArray[baseIndex + 2] = vArray[baseIndex] + _speedX*4;
                vArray[baseIndex + 3] = vArray[baseIndex + 1] - _speedY*4;
            }
            _levels[l].setLinesInfo(vArray, (oneR<<24) | (oneR<<16) | (oneR<<8) | oneG);
        }
    }

    private void updateWind(){
        float perX = (_speedX*1.0F)/GlobalData.gameWidth;
        float perY = (_speedY*1.0F)/GlobalData.gameHeight;
        int i=0,baseIndex=0;
        // The band height adds (width/_speedX)*_speedY on top of the screen height. With 720 width
        // that is 24*16 = 384, so 1664/10 = 166 px per band. Restarts subtract the same 384, which
        // lets them begin above the top edge.
        int perY2 = GlobalData.gameHeight+(GlobalData.gameWidth/_speedX)*_speedY;
        perY2 = perY2/_totalCount;
        for(i=0;i<_totalCount;i++){
            baseIndex = i*4;
            // Wind lines are tested on their end x, which initWind places right of the start. When it
            // passes -1 the line restarts at the right edge x = 1, its end eight steps up and right.
            if(_vertexInfo[baseIndex+2]<=-1f){
                _vertexInfo[baseIndex] = 1F;
                _vertexInfo[baseIndex+2] = _vertexInfo[baseIndex]+perX*8;
                _vertexInfo[baseIndex+1] = ToolsUtil.getInstance().convertCoordinateY(perY2*i+(int)(perY2*Math.random())-((GlobalData.gameWidth/_speedX)*_speedY));
                _vertexInfo[baseIndex+3] = _vertexInfo[baseIndex+1]+perY*8;
            }else {
                _vertexInfo[baseIndex] -= perX;
                _vertexInfo[baseIndex + 2] -= perX;
                _vertexInfo[baseIndex + 1] -= perY;
                _vertexInfo[baseIndex + 3] -= perY;
            }
            for(int l=0;l<_levels.length;l++) {
                // Levels use the same end-x test and restart rule as the main lines.
                if (_levels[l]._vertexInfo[baseIndex + 2] <= -1f) {
                    _levels[l]._vertexInfo[baseIndex] = 1;
                    _levels[l]._vertexInfo[baseIndex + 2] = _levels[l]._vertexInfo[baseIndex] + perX*8;
                    _levels[l]._vertexInfo[baseIndex + 1] = ToolsUtil.getInstance().convertCoordinateY(perY2*i+(int)(perY2*Math.random())-((GlobalData.gameWidth/_speedX)*_speedY));
                    _levels[l]._vertexInfo[baseIndex + 3] = _levels[l]._vertexInfo[baseIndex + 1] + perY*8;
                } else {
                    _levels[l]._vertexInfo[baseIndex] -= perX;
                    _levels[l]._vertexInfo[baseIndex + 2] -= perX;
                    _levels[l]._vertexInfo[baseIndex + 1] -= perY;
                    _levels[l]._vertexInfo[baseIndex + 3] -= perY;
                }
            }
        }
        bindBuffer();
        for(i=0;i<_levels.length;i++){
            _levels[i].bindBuffer();
        }
        super.update();
        for(i=0;i<_levels.length;i++){
            _levels[i].update();
        }
    }

    private void initSnow(){
        _totalCount = 90;
        time = 0F;
        gravity = 3F;
        wind = .5F;
        // 10 floats of particle data per snowflake
        _vertexInfo = new float[10*_totalCount];
        // Each flake gets three values in [-1,1), two in [1,2), one in [0,1), an angle in [0,2π),
        // then values in [0,20), [0,10) and [5,15).
        for(int i=0;i<_totalCount;i++){
            _vertexInfo[10*i] = (float)(Math.random()*2.0F-1.0F);
            _vertexInfo[10*i+1] = (float)(Math.random()*2.0F-1.0F);
            _vertexInfo[10*i+2] = (float)(Math.random()*2.0F-1.0F);
            _vertexInfo[10*i+3] = (float)(1 + Math.random());
            _vertexInfo[10*i+4] = (float)(1 + Math.random());
            _vertexInfo[10*i+5] = (float)Math.random();
            _vertexInfo[10*i+6] = (float)(Math.random()*2.0F*Math.PI);
            _vertexInfo[10*i+7] = (float)((Math.random()*20));
            _vertexInfo[10*i+8] = (float)((Math.random()*10));
            _vertexInfo[10*i+9] = (float)((Math.random()*10+5));

        }
        // _vertexBuffer as left by bindBuffer is uploaded into a fresh GPU buffer. The previous
        // buffer is deleted first, so re-entering snow replaces the old buffer.
        bindBuffer();
        TextureUtil.getInstance().deleteBuffer(bufferDataID);
        bufferDataID = TextureUtil.getInstance().createBuffer();
        FloatBuffer buffer = _vertexBuffer;
        TextureUtil.getInstance().bindBufferData(bufferDataID,buffer,buffer.capacity(),0);
    }

    private void updateSnow(){
        // Only the clock advances on the CPU, reaching 1.0 after 1000 updates. Flake positions
        // come from drawParticle using time, wind and gravity.
        time+=0.001F;
    }

    private void drawSnow(){
        // Snow chosen before the texture download completes draws nothing until loadTexture sets
        // textureID.
        if(textureID!=-1 && bufferDataID!=-1) {
            TextureUtil.getInstance().drawParticle(textureID, time, wind, gravity, bufferDataID, _totalCount);
        }
    }

    private void initWeather(){
        // Re-requesting the active type keeps the existing geometry rather than re-randomizing it.
        if(_nextType==_weatherType){
            return;
        }
        _weatherType = _nextType;
        switch (_weatherType){
            case 2:
                initRain();
                break;
            case 1:
                initWind();
                break;
            case 3:
                initSnow();
                break;
            // An unknown type is still stored as active, so update and draw then skip it through
            // their range checks.
            default:
                return;
        }
    }

    private void updateWeather(){
        switch (_weatherType){
            case 2:
                updateRain();
                break;
            case 1:
                updateWind();
                break;
            case 3:
                updateSnow();
                break;
            default:
                return;
        }
    }

    @Override
    public void update(){
        initWeather();
        // Types outside 1..3 still reach initWeather, so switching to 0 takes effect, but no
        // animation step runs.
        if(!(_weatherType>0 && _weatherType<=3)){
            return;
        }else {
            updateWeather();
        }
    }

    @Override
    public void draw(){
        if(!(_weatherType>0 && _weatherType<=3)){
            return;
        }
        TextureInfo viewportInfo = null;
        if(parent!=null){
            viewportInfo = parent.getViewportInfo();
        }
        if(viewportInfo!=null){
            // An ID of -1 keeps the currently bound framebuffer but still sizes the viewport to
            // the parent's dimensions.
            if(viewportInfo.ID!=-1) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, viewportInfo.ID);
            }
            GLES20.glViewport(0,0,viewportInfo.width,viewportInfo.height);
        }
        switch (_weatherType) {
            case 1:
            // Rain and wind share the line path: this object's lines first, then each level on
            // top.
            case 2: {
                super.draw();
                for (int i = 0; i < _levels.length; i++) {
                    _levels[i].draw();
                }
                break;
            }
            case 3:{
                drawSnow();
                break;
            }
            default:
                break;
        }
        // Restores screen output. The viewport is the game size scaled by globalZoom at the global
        // offset; for example, width 720 at zoom 1.5 gives 1080 px.
        if(viewportInfo!=null){
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(GlobalData.globalOffsetX,GlobalData.globalOffsetY,(int)(GlobalData.gameWidth*GlobalData.globalZoom),(int)(GlobalData.gameHeight*GlobalData.globalZoom));
        }
    }
}
