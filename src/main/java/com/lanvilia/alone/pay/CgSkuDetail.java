package com.lanvilia.alone.pay;

/**
 * One product of the store: its id, the title in the shop list and the display price.
 */
public class CgSkuDetail {

    private final String skuId;
    private final String title;
    private final String price;

    public CgSkuDetail(String skuId, String title, String price) {
        this.skuId = skuId;
        this.title = title;
        this.price = price;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
