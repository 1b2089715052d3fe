/*
 * Downloads a list of URLs and saves each body through ResManager, either one after another on a
 * single background thread or spread over GlobalData.MAX_THREAD_NUM TaskThreads. In multi-thread
 * mode execute gives each thread one first URL, and each thread's completion reaches the listener,
 * which saves the bytes and calls proceedNext to count the item and hand over the next URL. The
 * caller must call execute first and then poll executeCallback, which reports finishCount as a
 * fraction of the list and destroys the task once every entry is counted.
 */
package com.engine.openglesengine.network;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import okhttp3.Response;
import okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DownloadTask extends NetworkTask{
    /**
     * Progress is measured against its length; destroy sets it to null, after which proceedNext
     * does nothing.
     */
    private String[] list;
    private TaskThread[] threads;
    /**
     * Counts entries that were downloaded, skipped or failed; executeCallback compares it with
     * reportedCount to detect new progress.
     */
    private int finishCount;
    private int reportedCount;
    /**
     * Index of the next list entry not yet handed to a thread, shared by execute and proceedNext.
     */
    private int downingCount;
    private boolean needEncrypt;
    /**
     * A value of 2 checks and saves entries as fonts; values below 2 check them as ordinary
     * resources.
     */
    private int saveType;

    /**
     * 异步下载相关资源
     * list:资源地址列表(URL全路径)
     * callback:下载进度回调函数JSCallback
     * saveType:资源保存类型,2为字体资源
     */
    public DownloadTask(String[] list, JSCallback callback, boolean needEncrypt, int saveType){
        this.callback=callback;
        this.list=list;
        this.reportedCount=0;
        this.finishCount=0;
        this.downingCount=0;
        this.needEncrypt=needEncrypt;
        this.saveType=saveType;
    }

    protected void destroy() {
        super.destroy();
        list=null;
        if(threads!=null){
            // Each non-null thread is stopped; a thread left without an initial task in execute is
            // still stopped here.
            for(int i=0;i<GlobalData.MAX_THREAD_NUM;i++){
                if(threads[i]!=null){
                    threads[i].stop();
                }
            }
            threads=null;
        }
    }

    // 直接执行线程,等待线程返回结果并主动拉取
    public synchronized void execute(){
        // Together with the synchronized modifier, this makes repeated calls no-ops, so threads
        // are created at most once.
        if(isStart){
            return;
        }
        isStart=true;
        if(!GlobalData.enableMultiThread){
            // 单线程模式
            new Thread(new Runnable() {
                public void run() {
                    String src;
                    int len = DownloadTask.this.list.length;
                    // finishCount rises after every entry, including those downloadFile skips or
                    // fails on, so progress still reaches 1.
                    for(int i = 0; i < len; i++){
                        src = DownloadTask.this.list[i];
                        downloadFile(src);
                        DownloadTask.this.finishCount++;
                    }
                }
            }).start();
        }else{
            // 多线程模式
            threads = new TaskThread[GlobalData.MAX_THREAD_NUM];
            for(int i = 0; i < GlobalData.MAX_THREAD_NUM; i++){
                threads[i] = new TaskThread(i, DownloadTask.this.saveType);
                threads[i].setCallback(listener);
            }
            // 为每个线程分配一个初始任务
            // 如果URL为空或资源已存在直接略过并且计数
            // 否则添加到线程中进行下载
            int count = 0;
            // Entries already counted as finished do not use up a thread; for example, with three
            // threads and ["", a, b, c] where a is already stored, "" and a are counted, b and c
            // go to threads 0 and 1, and thread 2 gets no first task.
            while(count < GlobalData.MAX_THREAD_NUM && downingCount < list.length){
                if(list[downingCount].length() <= 0){
                    downingCount++;
                    finishCount++;
                    continue;
                }
                if(saveType < 2 && FileUtil.getInstance().checkResDownloaded(list[downingCount])){
                    downingCount++;
                    finishCount++;
                    continue;
                }
                if(saveType == 2 && FileUtil.getInstance().checkFontDownloaded(list[downingCount])){
                    downingCount++;
                    finishCount++;
                    continue;
                }
                threads[count].addTask(list[downingCount]);
                downingCount++;
                count++;
            }
        }
    }

    private JSCallback listener = new JSCallback() {
        public void callback(JSONObject result) {
            // id indexes threads, so it must lie in 0..MAX_THREAD_NUM-1.
            int id=result.optInt("id");
            String url=result.optString("url");
            byte[] data=null;
            if(threads!=null){
                data=threads[id].getData();
            }
            // A failed download, or one reported after destroy cleared threads, is not saved, but
            // it is still counted and its thread still gets its next URL.
            if(data==null){
                proceedNext(id);
                return;
            }
            // 保存资源
            ResManager.getInstance().saveData(url, data, saveType, needEncrypt);
            proceedNext(id);
        }
    };

    // 为已完成的线程分配下一个任务,并对已完成项计数
    // 使用同步方法,确保每个线程都能分配到一个新任务
    private synchronized void proceedNext(int id){
        if(list==null || threads==null){
            return;
        }
        finishCount++;
        // The next entry is handed over as it stands, without the empty or already-stored checks
        // used in execute; once the list is exhausted an empty string is added instead.
        threads[id].addTask(downingCount < list.length ? list[downingCount++] : "");
    }

    // 有新完成项时回调下载进度
    public void executeCallback(){
        // Only a change in finishCount triggers a report, so polling with no new progress sends
        // nothing.
        if(finishCount==reportedCount){
            return;
        }
        reportedCount=finishCount;
        if(callback!=null){
            try{
                // For example, 3 finished items out of a 4-entry list report 0.75.
                param.put("process", reportedCount * 1.0f / list.length);
            }catch(Exception e){
                e.printStackTrace();
            }
            callback.callback(param);
        }
        // 已完成所有回调则销毁当前任务
        if(reportedCount>=list.length){
            destroy();
        }
    }

    private void downloadFile(String url){
        if(url==null || url.length()<=0){
            return;
        }
        // 先判断资源是否已存在,已存在则略过
        if(saveType<2 && FileUtil.getInstance().checkResDownloaded(url)){
            return;
        }
        if(saveType==2 && FileUtil.getInstance().checkFontDownloaded(url)){
            return;
        }
        InputStream dStream = null;
        int len;
        byte[] resultData = null;
        byte[] readBuffer;
        try{
            Request request = NetworkClient.getInstance().getBuilder(url, null).build();
            Response response = NetworkClient.getInstance().getClient().newCall(request).execute();
            if(response.isSuccessful()){
                // A negative length means OkHttp does not know the size, so the else branch reads
                // the whole body at once.
                len=(int)response.body().contentLength();
                if(len>=0){
                    int expectedLen = len;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    dStream = response.body().byteStream();
                    readBuffer = GlobalData.createByteArray(GlobalData.UNIT_DOWN_STREAM_SIZE);
                    int offset = 0;
                    while((len = dStream.read(readBuffer)) != -1){
                        // Reading stops with an IOException, handled in the catch below, as soon
                        // as the bytes received would go past the announced length.
                        if(len > expectedLen - offset){
                            throw new IOException("Response body exceeds Content-Length " + expectedLen);
                        }
                        bos.write(readBuffer, 0, len);
                        offset += len;
                    }
                    dStream.close();
                    resultData = bos.toByteArray();
                }else{
                    resultData=response.body().bytes();
                }
            }
            // For an unsuccessful response resultData is still null when it is handed to saveData
            // below.
            response.body().close();
            // 保存资源
            ResManager.getInstance().saveData(url, resultData, saveType, needEncrypt);
        }catch(Exception e){
            e.printStackTrace();
            // 记录异常
            String error = GlobalData.getErrorInfo(e);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuffer sb = new StringBuffer();
            sb.append(sdf.format(new Date()));
            sb.append(" ");
            sb.append(url);
            sb.append("\n");
            sb.append(error);
            sb.append("\n");
            // Each failure appends its time, URL and error details to network.txt under resPath.
            FileUtil.getInstance().saveFile(GlobalData.resPath+"network.txt", sb.toString(), true, false);
        } finally {
            if (dStream != null) {
                try {
                    dStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
