/*
 * Builds one AnalyticsConnector per process on the first call and returns that same object
 * afterwards, guarded by double-checked locking on a volatile field. Later calls still null-check
 * their arguments but otherwise ignore them. For the default app, the measurement config gets the
 * app's current data-collection default, and a subscription turns measurement on or off as that
 * default changes. Other apps get an empty bundle and no subscription.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.MeasurementConfig;
import com.google.android.gms.measurement.internal.MeasurementHost;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
   private final AppMeasurement measurement;
   private static volatile AnalyticsConnector instance;
   /**
    * Concurrent map, empty on creation.
    */
   final Map<String, Object> listeners;

   private AnalyticsConnectorImpl(AppMeasurement measurement) {
      Preconditions.checkNotNull(measurement);
      this.measurement = measurement;
      this.listeners = new ConcurrentHashMap<>();
   }

   public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
      Preconditions.checkNotNull(app);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(subscriber);
      Preconditions.checkNotNull(context.getApplicationContext());
      if (instance == null) {
         synchronized(AnalyticsConnectorImpl.class) {
            if (instance == null) {
               Bundle bundle = new Bundle(1);
               if (app.isDefaultApp()) {
                  // follow later changes of the app's data collection default
                  subscriber.subscribe(com.google.firebase.DataCollectionDefaultChange.class, Runnable::run, event -> {
                     boolean enabled = ((com.google.firebase.DataCollectionDefaultChange) event.getPayload()).enabled;
                     // Taking the class lock here makes an event delivered on another thread wait
                     // until the first getInstance call has assigned instance and released the
                     // lock.
                     synchronized(AnalyticsConnectorImpl.class) {
                        ((AnalyticsConnectorImpl) instance).measurement.setMeasurementEnabled(enabled);
                     }
                  });
                  bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
               }
               instance = new AnalyticsConnectorImpl(MeasurementHost.getInstance(context, MeasurementConfig.fromBundle(bundle)).getAppMeasurement());
            }
         }
      }

      return instance;
   }
}
