// Stand-in for the Google Mobile Ads initialiser, which no registry serves; there is no ad server
// to reach, so it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    // initialise with the app id
    public static void initialize(Context context, String appId) {
    }
}
