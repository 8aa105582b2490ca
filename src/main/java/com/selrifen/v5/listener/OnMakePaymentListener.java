package com.selrifen.v5.listener;

/**
 * Progress of a purchase: sent for verification, verified, failed.
 */
public interface OnMakePaymentListener {
    void onPaymentConfirm();

    void onPaymentCompleted();

    void onPaymentFailed();
}
