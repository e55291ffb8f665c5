/*
 * Holds a fixed item and its price, and is Serializable through INEItem.
 */
package com.milevo.mobill.api.model;

import com.milevo.mobill.api.core.INEItem;

/**
 * An item to buy: its id (itemSeq) and the currency and price the app shows.
 */
public class Item implements INEItem {
    private static final long serialVersionUID = 1L;

    /**
     * This is the itemSeq of the catalogue, as in ExampleActivity.ITEM_SEQ.
     */
    private final long itemId;
    private final String currency;
    /**
     * A float, so a price such as 0.1 is held only approximately.
     */
    private final float price;

    public Item(long itemId, String currency, float price) {
        this.itemId = itemId;
        this.currency = currency;
        this.price = price;
    }

    @Override
    public long getItemId() {
        return itemId;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public float getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "Item{itemId=" + itemId + ", currency=" + currency + ", price=" + price + "}";
    }
}
