// Stand-in for the Play services measurement client: it only keeps whether measurement is on.
package com.google.android.gms.measurement;

public class AppMeasurement {
    public boolean enabled;

    public AppMeasurement(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
