// Stand-in for the measurement host's configuration, read from the bundle the connector builds.
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

public class MeasurementConfig {
    final boolean dataCollectionDefaultEnabled;

    private MeasurementConfig(boolean dataCollectionDefaultEnabled) {
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    // from the bundle; measurement is on unless the bundle says otherwise
    public static MeasurementConfig fromBundle(Bundle bundle) {
        return new MeasurementConfig(bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }
}
