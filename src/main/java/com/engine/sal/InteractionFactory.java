package com.engine.sal;

import com.engine.openglesengine.base.JSCallback;

import org.json.JSONObject;

/**
 * The platform's side of the SAL bridge: SALInterface makes each method a script function of the
 * same name. Callbacks may be answered from any thread.
 */
public interface InteractionFactory {
    void SAL_share(String var1, String var2, JSCallback callback);

    String SAL_showADVideo(String adText, JSCallback callback);

    void errorCatch(String errorInfo);

    void SAL_Login(JSCallback sCallback);

    JSONObject SAL_getUserData();

    void SAL_callInput(JSONObject data, JSCallback callback);

    void SAL_openMenu(JSCallback callback);

    void SAL_collect(String type, JSCallback jsCallback);

    String SAL_getSign(String s);

    void SAL_openWebView(String URL, JSCallback callback);

    JSONObject SAL_getGameInfo();

    void SAL_payMoney(int type, JSONObject info, JSCallback callback);

    void SAL_recharge();

    void SAL_exit();

    void SAL_sendMessage(String message, JSCallback callback);
}
