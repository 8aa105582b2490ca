// Stand-in for Google Play Billing's ProductDetails (Play Billing is not rebuilt).
package com.android.billingclient.api;

public final class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
