// Stand-in for com.google.android.gms:play-services-wallet (not served here): the payment data a
// Google Pay result carries; the stand-in never pays, so results carry none.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** The payment data of a Google Pay result intent, or null when it holds none. */
    public static PaymentData getFromIntent(Intent data) {
        String json = data.getStringExtra("com.google.android.gms.wallet.PaymentData");
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
