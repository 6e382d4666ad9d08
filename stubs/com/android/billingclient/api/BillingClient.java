// Stand-in for Google Play billing, which no registry serves. There is no store here, so every
// purchase answers unpaid; only a test's own call to setPaid changes that.
package com.android.billingclient.api;

import android.app.Activity;

public class BillingClient {
    private static boolean paid;

    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    // true when the purchase of the item is paid
    public static boolean purchase(Activity activity, String sku) {
        return paid;
    }
}
