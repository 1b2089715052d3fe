/*
 * Shows a list of purchasable items and hands the tapped one to PayManager. open stores a JS
 * callback in the companion and starts the activity. onCreate wires the list, the back button and
 * the pay result. The first onResume schedules loading the items. A successful payment toasts and
 * finishes, and onDestroy then answers the stored callback with an empty JSON object and clears
 * both callbacks.
 */
package com.lanvilia.alone.pay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.engine.openglesengine.base.JSCallback
import com.lanvilia.alone.PayManager
import com.lanvilia.alone.R
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import org.json.JSONObject

internal class ShopActivity : AppCompatActivity() {

    companion object {
        /**
         * Kept statically so open can hand it to the instance it starts; a second open before this
         * shop closes replaces it.
         */
        private var callback: JSCallback? = null

        fun open(context: Context, callback: JSCallback?) {
            Companion.callback = callback
            context.startActivity(Intent(context, ShopActivity::class.java))
        }
    }

    private val shopAdapter: ShopAdapter by lazy {
        ShopAdapter()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClick(view: View) {
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The position comes from the adapter's child-click listener, so it indexes the list last
        // passed to setList.
        val skuDetails = shopAdapter.getItem(position)
        PayManager.purchase(this, skuDetails)
    }

    private fun startDelayedLoad() {
        PayManager.loadSkuDetails(this) { skuDetails ->
            shopAdapter.setList(skuDetails)
        }
    }

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Only non-null lookups are stored, so an id missing from the layout is searched again on each
     * call.
     */
    fun findViewCached(viewId: Int): View? {
        var view: View? = viewCache[viewId]
        if (view == null) {
            view = findViewById(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_shop)

        val recyclerView = findViewCached(R.id.recycler_view) as RecyclerView
        recyclerView.adapter = shopAdapter

        // Child clicks fire only for registered ids, so only the tv_buy view in a row reaches
        // onItemChildClick.
        shopAdapter.addChildClickViewIds(R.id.tv_buy)

        val imgBack = findViewCached(R.id.img_back) as ImageView
        imgBack.setOnClickListener { view -> onBackClick(view) }

        PayManager.setPayCallback { isSuccess, msg ->
            try {
                // runOnUiThread moves the toast and finish to the main thread, whatever thread
                // PayManager reports on.
                runOnUiThread {
                    Toast.makeText(this@ShopActivity, msg, Toast.LENGTH_SHORT).show()

                    // Close the shop on success
                    if (isSuccess) {
                        finish()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        shopAdapter.setOnItemChildClickListener { adapter, view, position -> onItemChildClick(adapter, view, position) }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs however the shop closes, by back or after a successful purchase, so the caller of
        // open is answered when the screen goes away.
        callback?.callback(JSONObject())
        callback = null
        // Cleared so a later pay result is not delivered to this finished activity.
        PayManager.setPayCallback(null)
    }

    private var hasStarted = false
    override fun onResume() {
        super.onResume()

        // onResume runs on every return to the foreground; the flag limits the load to the first
        // one for this instance, with 500 passed as the delay.
        if (!hasStarted) {
            hasStarted = true
            ThreadSwitchHelper.getInstance().doOnUiThread(Runnable { startDelayedLoad() }, 500)
        }
    }
}
