/*
 * Sends one HTTP GET or POST on a background thread and stores the outcome in the inherited param
 * object as a status and a text or JSON data value. When needSave is set and a stored copy of the
 * URL exists, the constructor reads that copy instead and no request is made. A successful
 * response with needSave set is also written to storage, so a later request for the same URL is
 * answered from the stored copy. isFinish is set whether or not the request succeeds, and failures
 * are appended to network.txt.
 */
package com.engine.openglesengine.network;

import android.net.Uri;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class HttpRequest extends NetworkTask{
    private String requestURL;
    private int requestType;
    // 不同的HTTP请求返回的结果有可能不同(一般是以Text或JSON格式为主)
    private int responseType;
    /**
     * For GET, only a HashMap is used, as query parameters; for POST, it is passed to
     * NetworkClient.getRequestBody.
     */
    private Object requestParam;
    private HashMap<String, String> headerParam;
    private boolean needSave;

    public HttpRequest(String requestURL, int requestType, int responseType, JSCallback callback, Object requestParam, HashMap<String, String> headerParam, boolean needSave){
        this.callback=callback;
        this.requestURL=requestURL;
        this.requestType=requestType;
        this.responseType=responseType;
        this.requestParam=requestParam;
        this.headerParam=headerParam;
        this.needSave=needSave;
        // On this path param is filled synchronously before the constructor returns.
        if(this.needSave && FileUtil.getInstance().checkResDownloaded(this.requestURL)){
            // 需要保存到本地文件,同时文件已存在
            parseLocalData();
            // 请求结束
            isFinish=true;
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // A requestType of 0 sends GET and 1 sends POST; any other value, or an empty URL,
                // ends at once with param left unchanged.
                if(HttpRequest.this.requestURL!=null && HttpRequest.this.requestURL.length()>0){
                    if(HttpRequest.this.requestType==0){
                        sendGetRequest();
                    }else if(HttpRequest.this.requestType==1){
                        sendPostRequest();
                    }
                }
                // 任务结束
                isFinish=true;
            }
        }).start();
    }

    private void parseData(Response response){
        try{
            // Defaults are set first so any failure leaves status -1 and no data.
            param.put("status",-1);
            param.put("data",null);
            if(response.isSuccessful()){
                param.put("status",200);
                String result = response.body().string();
                // responseType 1 keeps the raw text and 2 parses it as JSON; for example, a body
                // of "abc" with type 2 throws while parsing, leaving status 200, no data, and
                // nothing saved.
                if(responseType==1){
                    param.put("data",result);
                }else if(responseType==2){
                    JSONObject object=new JSONObject(result);
                    param.put("data",object);
                }
                // 需要本地保存,同时又不存在
                if(needSave){
                    // The text is stored as an ordinary resource without encryption, using the
                    // platform default charset, which parseLocalData also uses to decode it.
                    ResManager.getInstance().saveData(requestURL, result.getBytes(), 1, false);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            response.close();
        }
    }

    private void parseLocalData(){
        try{
            param.put("status",-1);
            param.put("data",null);
            byte[] data=FileUtil.getInstance().getData(requestURL);
            // A missing or empty stored file leaves status at -1.
            if(data!=null && data.length>0){
                param.put("status",200);
                String content=new String(data);
                if(responseType==1){
                    param.put("data",content);
                }else if(responseType==2){
                    JSONObject object=new JSONObject(content);
                    param.put("data",object);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void destroy() {
        super.destroy();
        requestParam=null;
    }

    public void sendGetRequest(){
        String url = requestURL;
        {
            // Keys are appended as given and only values are encoded.
            if(requestParam!=null && requestParam instanceof HashMap){
                HashMap<String, String> queryParams = (HashMap<String, String>)requestParam;
                if(queryParams.size() > 0){
                    StringBuffer sb = new StringBuffer();
                    // Key order follows HashMap iteration, and values are percent-encoded. For
                    // example, "a?x=1" with {k:"v&w"} becomes "a?x=1&k=v%26w".
                    for(String key : queryParams.keySet()){
                        if(sb.length() > 0){
                            sb.append("&");
                        }
                        sb.append(key);
                        sb.append("=");
                        sb.append(Uri.encode(queryParams.get(key)));
                    }
                    // The separator depends on whether the base URL already has a query string.
                    if(requestURL.contains("?")){
                        url+="&";
                    }else{
                        url+="?";
                    }
                    url+=sb.toString();
                }
            }
            try{
                Request request = NetworkClient.getInstance().getBuilder(url, headerParam).build();
                Response response = NetworkClient.getInstance().getClient().newCall(request).execute();
                parseData(response);
            }catch(Exception e){
                e.printStackTrace();
                // 记录异常
                String error = GlobalData.getErrorInfo(e);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                StringBuffer sb = new StringBuffer();
                sb.append(sdf.format(new Date()));
                sb.append(" ");
                // The logged URL includes the appended query string.
                sb.append(url);
                sb.append("\n");
                sb.append(error);
                sb.append("\n");
                FileUtil.getInstance().saveFile(GlobalData.resPath+"network.txt", sb.toString(), true, false);
            }
        }
    }

    public void sendPostRequest(){
        try{
            // Any Content-Type header, whatever its value, selects body mode 1; without one, mode
            // 0 is used.
            boolean isJSON=headerParam!=null && headerParam.containsKey("Content-Type");
            RequestBody body = NetworkClient.getInstance().getRequestBody(requestParam, isJSON ? 1 : 0);
            Request.Builder builder = NetworkClient.getInstance().getBuilder(requestURL, headerParam);
            builder.post(body);
            Request request = builder.build();
            Response response = NetworkClient.getInstance().getClient().newCall(request).execute();
            parseData(response);
        }catch(Exception e){
            e.printStackTrace();
            // 记录异常
            String error = GlobalData.getErrorInfo(e);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuffer sb = new StringBuffer();
            sb.append(sdf.format(new Date()));
            sb.append(" ");
            sb.append(requestURL);
            sb.append("\n");
            sb.append(error);
            sb.append("\n");
            FileUtil.getInstance().saveFile(GlobalData.resPath+"network.txt", sb.toString(), true, false);
        }
    }
}
