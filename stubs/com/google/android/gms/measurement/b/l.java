// Stand-in for the measurement host's configuration, read from the bundle the connector builds.
package com.google.android.gms.measurement.b;

import android.os.Bundle;

public class l {
    final boolean dataCollectionDefaultEnabled;

    private l(boolean dataCollectionDefaultEnabled) {
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    // from the bundle; measurement is on unless the bundle says otherwise
    public static l a(Bundle bundle) {
        return new l(bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }
}
