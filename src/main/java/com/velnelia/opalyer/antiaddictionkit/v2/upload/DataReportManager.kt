/*
 * Sends one event report per call. It builds a JSON body with the event name, the stored uid (0
 * when none is stored) and the source fields from CgAntiAddiction, then posts it through HttpUtil.
 * The response is ignored and a failure only writes a debug log line, so callers never learn the
 * outcome.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.upload

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil

/**
 * Reports the login funnel events ("login_page", "getuser_error", "login_success") to the server.
 */
object DataReportManager {
    fun reportData(context: Context, event: String) {
        val obj = JsonObject()
        obj.addProperty("event", event)
        obj.addProperty("uid", SharePreferenceUtil.getUserInfo(context)?.uid ?: 0)
        // sourceGindex is sent as its string form through the template.
        obj.addProperty("sourceGindex", "${CgAntiAddiction.getInstance().sourceGindex}")
        obj.addProperty("sourcePlatFrom", CgAntiAddiction.getInstance().sourcePlatFrom)
        HttpUtil.post(NetPathManager.PATH_REPORT_DATA, obj.toString(), object : TypeToken<BaseResult<Any>>() {}.type, object : NetCallback<BaseResult<Any>> {
            override fun onStart() {
            }

            override fun onError(e: Exception?) {
                Log.d("MxA", "report $event failed: ${e?.message}")
            }

            override fun onNext(t: BaseResult<Any>?) {
            }
        })
    }
}
