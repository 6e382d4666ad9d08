// Stand-in for the measurement host: one per process, built from the first configuration, handing
// out its AppMeasurement.
package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

public class MeasurementHost {
    private static MeasurementHost instance;
    private final AppMeasurement measurement;

    private MeasurementHost(MeasurementConfig config) {
        measurement = new AppMeasurement(config.dataCollectionDefaultEnabled);
    }

    public static synchronized MeasurementHost getInstance(Context context, MeasurementConfig config) {
        if (instance == null) {
            instance = new MeasurementHost(config);
        }
        return instance;
    }

    public AppMeasurement getAppMeasurement() {
        return measurement;
    }
}
