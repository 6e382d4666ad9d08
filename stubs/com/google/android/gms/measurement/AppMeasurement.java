// Stand-in for the Play services measurement client: it only keeps whether measurement is on.
package com.google.android.gms.measurement;

public class AppMeasurement {
    public boolean enabled;

    public AppMeasurement(boolean enabled) {
        this.enabled = enabled;
    }

    // measurement on or off
    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
