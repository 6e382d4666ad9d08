// Stand-in for the Firebase app object: whether it is the default app and its data collection
// default.
package com.google.firebase;

public class FirebaseApp {
    private final boolean isDefault;
    private final boolean dataCollectionDefaultEnabled;

    public FirebaseApp(boolean isDefault, boolean dataCollectionDefaultEnabled) {
        this.isDefault = isDefault;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }

    public boolean isDefaultApp() {
        return isDefault;
    }
}
