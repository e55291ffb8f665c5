package com.milevo.mobill.api.core;

import java.io.Serializable;

/**
 * An item to buy, as the app names it.
 */
public interface INEItem extends Serializable {
    /**
     * The item's sequence number on the server, e.g. ExampleActivity.ITEM_SEQ.
     */
    long getItemId();

    String getCurrency();

    float getPrice();
}
