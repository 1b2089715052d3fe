/*
 * Copies the holiday-service response's day type and server time into DateUtil; start and error
 * only log.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.util.Log
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.bean.HolidayResult

internal class ServiceDateCallback : NetCallback<BaseResult<HolidayResult>> {
    override fun onError(e: Exception?) {
        Log.d("", "")
    }

    override fun onStart() {
        Log.d("", "")
    }

    override fun onNext(result: BaseResult<HolidayResult>?) {
        if (result?.isOk() == true) {
            // Null data changes nothing; the offset below is local minus server time, 0 when
            // timeStamp is null.
            result.data?.run {
                // Status 1 means holiday, 2 workday; other values clear both flags.
                DateUtil.todayisHoliday = this.status == 1
                DateUtil.todayIsWork = this.status == 2
                // Offset between the local clock and the server time
                DateUtil.timeVerify = System.currentTimeMillis() - (result.data?.timeStamp
                    ?: System.currentTimeMillis())
            }
        }
    }
}
