package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.o;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.b.av;
import com.google.android.gms.measurement.b.l;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a single process-wide connector built lazily on first request; the listener map is
 * concurrent because callers may reach it from several threads.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {
   private final AppMeasurement measurement;
   private static volatile AnalyticsConnector instance;
   final Map<String, Object> listeners;

   private AnalyticsConnectorImpl(AppMeasurement measurement) {
      o.a(measurement);
      this.measurement = measurement;
      this.listeners = new ConcurrentHashMap<>();
   }

   public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
      o.a(app);
      o.a(context);
      o.a(subscriber);
      o.a(context.getApplicationContext());
      // Double-checked locking: the volatile field makes the unlocked read see a fully built
      // instance, and the second check keeps two racing callers from both constructing one.
      if (instance == null) {
         synchronized(AnalyticsConnectorImpl.class) {
            if (instance == null) {
               Bundle bundle = new Bundle(1);
               if (app.f()) {
                  // follow later changes of the app's data collection default
                  subscriber.a(com.google.firebase.a_2.class, Runnable::run, event -> {
                     boolean enabled = ((com.google.firebase.a_2) event.b()).a;
                     // Locks on the class so the update cannot run while the instance is still
                     // being assigned.
                     synchronized(AnalyticsConnectorImpl.class) {
                        ((AnalyticsConnectorImpl) instance).measurement.a(enabled);
                     }
                  });
                  bundle.putBoolean("dataCollectionDefaultEnabled", app.e());
               }
               // The bundle holds the data collection flag only when the app reports one;
               // otherwise it stays empty.
               instance = new AnalyticsConnectorImpl(av.a(context, l.a(bundle)).i());
            }
         }
      }

      return instance;
   }
}
