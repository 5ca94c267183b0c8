package com.dh.platform.entities;

import com.google.gson.annotations.SerializedName;

/**
 * A purchase, parsed from the game's pay JSON (productId, productName, price in fen, given as
 * "price" or "amount", extra).
 */
public class DHPlatformPayInfo {

    private String productId;
    private String productName;
    @SerializedName(value = "price", alternate = {"amount"})
    private int price;
    private String extra;
    private DHPlatformGameUserInfo gameUserInfo;

    public void setGameUserInfo(DHPlatformGameUserInfo gameUserInfo) {
        this.gameUserInfo = gameUserInfo;
    }
}
