package com.dh.platform.entities;

/**
 * An order the server created: its id and price in fen.
 */
public class DHPlatformOrderResult {

    private String dh_order;
    private int price;

    public int getPrice() {
        return price;
    }

    public String getDh_order() {
        return dh_order;
    }
}
