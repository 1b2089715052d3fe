package com.lanvilia.alone

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.pay.CgSkuDetail
import java.util.ArrayList

/**
 * Billing-related helpers. These methods do nothing.
 */
@Suppress("UNUSED_PARAMETER")
object PayManager {

    /**
     * Every call is ignored. loadSkuDetails never invokes its callback, so a caller waiting on it
     * gets nothing.
     */
    fun initBilling(activity: AppCompatActivity) {}
    fun setPayCallback(callback: ((Boolean, String?) -> Unit)?) {}
    fun loadSkuDetails(context: Context, callback: (ArrayList<CgSkuDetail>?) -> Unit) {}
    fun purchase(activity: Activity, sku: CgSkuDetail) {}
}
