// Stand-in for the measurement host: one per process, built from the first configuration, handing
// out its AppMeasurement.
package com.google.android.gms.measurement.b;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

public class av {
    private static av instance;
    private final AppMeasurement measurement;

    private av(l config) {
        measurement = new AppMeasurement(config.dataCollectionDefaultEnabled);
    }

    public static synchronized av a(Context context, l config) {
        if (instance == null) {
            instance = new av(config);
        }
        return instance;
    }

    // the host's AppMeasurement
    public AppMeasurement i() {
        return measurement;
    }
}
