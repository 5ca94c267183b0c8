// Stand-in for the Xiaomi game center SDK: what a miUniPay call buys.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {

    private int amount;
    private String cpOrderId;
    private String cpUserInfo;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }

    @Override
    public String toString() {
        return "MiBuyInfo{amount=" + amount + ", cpOrderId=" + cpOrderId + ", cpUserInfo=" + cpUserInfo + "}";
    }
}
