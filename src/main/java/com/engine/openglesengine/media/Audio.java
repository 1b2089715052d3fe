/*
 * Plays one audio clip at a time through a single MediaPlayer that reads a locally stored media
 * file from an open stream. play records the URL, clamped volume and loop flag, then starts at
 * once if the file is already downloaded, or requests a download and starts from its callback.
 * startPlay ignores any URL that is no longer current, so only the latest play or stop takes
 * effect. The completion listener sets finish and closes the stream. Callers poll isFinish and run
 * the one-shot callback through executeCompleteCB.
 */
package com.engine.openglesengine.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import java.io.FileInputStream;

import org.json.JSONObject;

public class Audio{
    private MediaPlayer player;
    private boolean loop = false;
    private boolean finish = false;
    private boolean isPause = false;
    private float volume = 1.0f;
    private String curURL = "";
    /**
     * Stays open while the player reads from its descriptor; it is closed on completion, on stop,
     * or before the next clip is opened.
     */
    private FileInputStream fis = null;
    private JSCallback completeCB;

    public Audio(){
        initPlayer();
    }

    private void closeStream(){
        if(this.fis != null){
            try {
                this.fis.close();
            }catch (Exception e){}
            this.fis = null;
        }
    }

    private void initPlayer(){
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Volume and looping are read from the fields when preparation completes, so the values
        // play stored just before are the ones applied.
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            public void onPrepared(MediaPlayer mediaPlayer){
                mediaPlayer.start();
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setLooping(loop);
            }
        });
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mediaPlayer){
                finish = true;
                closeStream();
            }
        });
    }

    /**
     * Clamps into 0..1, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    private void limitVolume(float v){
        this.volume = v;
        if(this.volume > 1.0f){
            this.volume = 1.0f;
        }else if(this.volume < 0.0f){
            this.volume = 0.0f;
        }
    }

    private void startPlay(final String url){
        // A late download callback finds curURL changed: play("a") then play("b") makes the
        // callback for "a" return here, and stop's empty curURL drops every pending start.
        if(!url.equals(this.curURL)) return;

        this.closeStream();
        this.fis = FileUtil.getInstance().getMediaStream(url);
        if(this.fis != null){
            try {
                // reset puts the player back to idle so a new source can be set after an earlier
                // clip; errors are only printed, leaving finish false.
                this.player.reset();
                this.player.setDataSource(this.fis.getFD());
                this.player.prepare();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void executeCompleteCB(){
        if(this.completeCB == null) return;
        // The callback is cleared before it runs, so it fires at most once, and a callback
        // registered from inside cb is kept.
        JSCallback cb = this.completeCB;
        this.setCompleteCallback(null);
        cb.callback(null);
    }

    public boolean isFinish(){
        return this.finish;
    }

    public void pause(){
        // Only a playing player is paused, so resume never restarts a stopped or finished clip.
        if(this.player.isPlaying()){
            this.player.pause();
            this.isPause = true;
        }
    }

    public void play(final String url, final float volume, final boolean loop){
        // An empty URL is ignored and leaves all state unchanged.
        if(url.length() <= 0) return;

        this.limitVolume(volume);
        this.finish = false;
        this.loop = loop;
        this.curURL = url;
        if(FileUtil.getInstance().checkResDownloaded(url)){
            this.startPlay(url);
        }else{
            GlobalData.downloadRes(new String[]{url}, new JSCallback() {
                @Override
                public void callback(JSONObject info) {
                    startPlay(url);
                }
            }, 1);
        }
    }

    public void resume(){
        if(this.isPause){
            this.player.start();
            this.isPause = false;
        }
    }

    public void setCompleteCallback(JSCallback cb){
        this.completeCB = cb;
    }

    public void setVolume(float v){
        this.limitVolume(v);
        // Applied to the current player at once and stored for the next prepared clip.
        this.player.setVolume(this.volume, this.volume);
    }

    public void stop(){
        this.curURL = "";
        this.player.stop();
        this.closeStream();
        this.finish = false;
        this.isPause = false;
    }

}
