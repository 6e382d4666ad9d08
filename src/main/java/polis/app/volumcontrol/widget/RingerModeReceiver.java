/*
 * Passes ringer-mode-changed broadcasts to a listener, but only when the new mode differs from the
 * last one it reported, starting from the mode given at construction.
 */
package polis.app.volumcontrol.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import polis.app.volumcontrol.AppLog;
import polis.app.volumcontrol.AudioVolumeObserver;

public class RingerModeReceiver extends BroadcastReceiver {
    private int ringerMode;
    /**
     * Overwritten by the constructor's oldMode, which suppresses a first broadcast that repeats
     * the current mode.
     */
    private int previousMode = -1;
    AudioVolumeObserver.OnRingerModeChangeListener listener;

    public RingerModeReceiver(AudioVolumeObserver.OnRingerModeChangeListener listener, int oldMode) {
        this.listener = listener;
        previousMode = oldMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
            AppLog.debug("RINGER MODE CHANGED!!! ", "Old Mode = " + String.valueOf(previousMode));
            AppLog.debug("RINGER MODE CHANGED!!! ", "New Mode = " +
                            String.valueOf(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, 0))
            );
            // A missing extra reads as -1, which counts as a change unless previousMode is already
            // -1.
            ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
            if (ringerMode != previousMode) {
                listener.onRingerModeChanged(ringerMode);
                previousMode = ringerMode;
            }
        }
    }
}
