/*
 * Binds each CgSkuDetail in the list to an item_shop row, showing its title and, on the buy text,
 * its price followed by the label 购买.
 */
package com.lanvilia.alone.pay

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lanvilia.alone.R

class ShopAdapter : BaseQuickAdapter<CgSkuDetail, BaseViewHolder>(
    R.layout.item_shop
) {
    override fun convert(holder: BaseViewHolder, item: CgSkuDetail) {
        holder.getView<TextView>(R.id.tv_title).text = item.title
        holder.getView<TextView>(R.id.tv_buy).text = "${item.price} 购买"
    }
}
