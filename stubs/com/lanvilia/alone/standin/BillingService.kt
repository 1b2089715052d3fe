// Stand-in for the store's billing service that PayManager hands on to. It answers unpaid: no
// products and no successful purchase unless a test's own call sets them. Answers arrive on the
// main thread, as the store's do.
package com.lanvilia.alone.standin

import android.os.Handler
import android.os.Looper
import com.lanvilia.alone.pay.CgSkuDetail

object BillingService {

    /** Products the store offers; set only by a test. */
    val products = ArrayList<CgSkuDetail>()

    /** Whether a purchase is paid; set only by a test. */
    var paid = false

    private val main = Handler(Looper.getMainLooper())

    fun querySkuDetails(callback: (ArrayList<CgSkuDetail>) -> Unit) {
        val list = ArrayList(products)
        main.post { callback(list) }
    }

    fun launchPurchase(skuId: String, callback: (paid: Boolean) -> Unit) {
        val ok = paid && products.any { it.getSkuId() == skuId }
        main.post { callback(ok) }
    }
}
