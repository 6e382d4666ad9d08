// Stand-in for the Google Mobile Ads interstitial, which no registry serves. There is no ad server
// here, so a load never completes: a() answers false and b() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    public g(Context context) {
    }

    // ad unit id
    public void a(String adUnitId) {
    }

    // load
    public void a(c_2 request) {
    }

    // loaded?
    public boolean a() {
        return false;
    }

    // show
    public void b() {
    }
}
