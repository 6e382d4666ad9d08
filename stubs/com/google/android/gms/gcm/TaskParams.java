// Stand-in for the GCM network manager's task parameters, which no registry serves; the app reads none.
package com.google.android.gms.gcm;

public class TaskParams {
}
