/*
 * Holds a holiday status and a clock offset fetched by getServiceDate and uses them to answer
 * time-based questions. canPlay and getAge read the device clock corrected by that offset. Their
 * results therefore change once the request completes.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.util.Log
import com.google.gson.reflect.TypeToken
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.bean.HolidayResult
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object DateUtil {
    internal var todayisHoliday = false
    internal var todayIsWork = false
    /**
     * Device time minus server time in ms: a device running 60000 ms ahead gets 60000, and
     * subtracting it gives server time. It stays 0 until getServiceDate succeeds.
     */
    internal var timeVerify = 0L

    private fun getRealDate(): Date {
        val cal = Calendar.getInstance()
        cal.timeInMillis -= timeVerify
        return cal.time
    }

    fun canPlay(): Boolean {
        val cal = Calendar.getInstance()
        cal.timeInMillis -= timeVerify
        // The zone is set after the instant is fixed, so the fields read below are in GMT+8.
        cal.timeZone = TimeZone.getTimeZone("GMT+8:00")

        val week = cal[Calendar.DAY_OF_WEEK]
        val hour = cal[Calendar.HOUR_OF_DAY]

        val minute = cal[Calendar.MINUTE]
        Log.d("DateUtil", "$week / $hour / $minute")
        // DAY_OF_WEEK counts Sunday as 1, so 6 and 7 are Friday and Saturday. A weekend day marked
        // as a workday is refused, but a Friday is not.
        if (todayisHoliday || week == 1 || week == 6 || week == 7) {
            if ((week == 7 || week == 1) && todayIsWork) {
                return false
            }
            // Only times from 20:00 to 20:59 pass.
            return hour in 20..20
        }
        return false
    }

    fun getAge(birthDay: Date): Int {
        val cal = Calendar.getInstance()
        cal.time = getRealDate()

        // Calendar.before only compares against other Calendar objects
        if (cal.time.before(birthDay)) {
            // A birth date later than the corrected current time gives -1.
            return -1
        }
        val yearNow = cal[Calendar.YEAR]
        val monthNow = cal[Calendar.MONTH]
        val dayOfMonthNow = cal[Calendar.DAY_OF_MONTH]

        cal.time = birthDay

        val yearBirth = cal[Calendar.YEAR]
        val monthBirth = cal[Calendar.MONTH]
        val dayOfMonthBirth = cal[Calendar.DAY_OF_MONTH]

        var age = yearNow - yearBirth

        // A year is subtracted when this year's birthday has not come yet: dates 18 years apart in
        // the same month, with day 10 against day 11, give 17.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--
                }
            } else {
                age--
            }
        }
        return age
    }

    fun getServiceDate() {
        HttpUtil.get(NetPathManager.PATH_GET_HOLIDAY, "", object : TypeToken<BaseResult<HolidayResult>>() {}.type, object : NetCallback<BaseResult<HolidayResult>> {
            override fun onError(e: Exception) {
                Log.d("", "")
            }

            override fun onStart() {
                Log.d("", "")
            }

            override fun onNext(result: BaseResult<HolidayResult>?) {
                if (result != null && result.isOk) {
                    if (result.data != null) {
                        val status = result.data?.status ?: 0
                        todayisHoliday = status == 1
                        todayIsWork = status == 2
                        // A missing timestamp leaves the offset near 0. Status 1 marks a holiday,
                        // 2 a workday and any other value neither.
                        timeVerify = System.currentTimeMillis() - (result.data?.timeStamp ?: System.currentTimeMillis())
                    }
                }

            }
        })
    }
}
