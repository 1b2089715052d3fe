package com.lanvilia.alone

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.pay.CgSkuDetail
import com.lanvilia.alone.standin.BillingService
import com.lanvilia.alone.util.Localizer
import java.util.ArrayList

/**
 * Billing-related helpers. They hand on to the store's billing service; pay results go to the
 * pay callback with Localizer's texts.
 */
@Suppress("UNUSED_PARAMETER")
object PayManager {

    private var payCallback: ((Boolean, String?) -> Unit)? = null

    /**
     * The billing service needs no connection first. loadSkuDetails answers with the store's list,
     * which is empty when the store has no products.
     */
    fun initBilling(activity: AppCompatActivity) {}
    fun setPayCallback(callback: ((Boolean, String?) -> Unit)?) { payCallback = callback }
    fun loadSkuDetails(context: Context, callback: (ArrayList<CgSkuDetail>?) -> Unit) {
        BillingService.querySkuDetails(callback)
    }
    fun purchase(activity: Activity, sku: CgSkuDetail) {
        BillingService.launchPurchase(sku.getSkuId()) { paid ->
            payCallback?.invoke(paid, Localizer.getString(if (paid) "KEY_OF_PAY_SUCCESS" else "KEY_OF_PAY_FAIL"))
        }
    }
}
