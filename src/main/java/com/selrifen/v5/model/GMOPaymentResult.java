/*
 * Holds a purchase's package name, product id, time and state, filled through setters and read
 * through getters with no checks, so any field never set stays null or zero.
 */
package com.selrifen.v5.model;

/**
 * A verified purchase as handed to the game. purchaseTime is the store's epoch milliseconds.
 */
public class GMOPaymentResult {
    private String packageName;
    private String productId;
    private long purchaseTime;
    /**
     * Kept as the raw int; nothing here interprets its values.
     */
    private int purchaseState;

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public long getPurchaseTime() { return purchaseTime; }
    public void setPurchaseTime(long purchaseTime) { this.purchaseTime = purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public void setPurchaseState(int purchaseState) { this.purchaseState = purchaseState; }
}
