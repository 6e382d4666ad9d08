// Stand-in for the Firebase analytics connector interface, which AnalyticsConnectorImpl implements.
package com.google.firebase.analytics.connector;

public interface AnalyticsConnector {
}
