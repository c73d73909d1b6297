// Stand-in for Google Play Billing, which no registry serves: a purchase that the stand-in's flow completed.
package com.android.billingclient.api;

public final class Purchase {
    private final String orderId;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String orderId, String purchaseToken) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        // This is always PURCHASED here; Play Billing can also report PENDING.
        return PurchaseState.PURCHASED;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
