/*
 * Base for network jobs whose execute is empty here. Once isFinish is set, executeCallback hands
 * param to the callback and destroy then clears the callback, param and start flag while keeping
 * isFinish true.
 */
package com.engine.openglesengine.network;

import com.engine.openglesengine.base.JSCallback;

import org.json.JSONObject;

public class NetworkTask {

    protected JSCallback callback = null;

    protected boolean isStart = false;
    protected boolean isFinish = false;

    protected JSONObject param = new JSONObject();

    protected void destroy() {
        this.callback = null;
        this.isStart = false;
        this.isFinish = true;
        this.param = null;
    }

    public boolean finish() {
        return this.isFinish;
    }

    public void execute() {}

    public void executeCallback() {
        if(!isFinish){
            return;
        }
        if(callback != null){
            callback.callback(param);
        }
        destroy();
    }

}
