/*
 * Reports volume and ringer-mode changes to two listeners. start registers a content observer on
 * the system settings table; on each change it rereads six stream volumes and passes on only those
 * that moved. start also creates and registers a ringer-mode broadcast receiver once. start calls
 * stop first, so at most one content observer is registered at a time. stop leaves the receiver in
 * place, and only unregisterRingerReceiver removes it.
 */
package polis.app.volumcontrol;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import java.util.ArrayList;

import polis.app.volumcontrol.widget.RingerModeReceiver;

public class AudioVolumeObserver {

    private Context context;
    private VolumeContentObserver contentObserver;
    public RingerModeReceiver ringerReceiver;

    public AudioVolumeObserver(Context context) {
        // Keeping the application context means the observer and receiver are registered on a
        // context that outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    public void stop() {
        if (contentObserver == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.unregisterContentObserver(contentObserver);
        contentObserver = null;
        AppLog.debug("AudioVolumeObserver!!!"," stop");
    }

    public void start(OnRingerModeChangeListener ringerModeListener, OnVolumesChangeListener volumesListener) {
        stop();

        // Handler() binds to the calling thread's Looper, so start must run on a thread that has
        // one, and onChange then runs on that thread.
        Handler handler = new Handler();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        contentObserver = new VolumeContentObserver(handler, am, volumesListener);

        ContentResolver contentResolver = context.getContentResolver();
        // Descendant URIs are included, so a change to any system setting, not just a volume,
        // reaches onChange; the volume comparison there filters these out.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);

        // The receiver is created once and kept across start calls, so a different
        // ringerModeListener passed to a later start is ignored while it exists.
        if (ringerReceiver == null) {
            ringerReceiver = new RingerModeReceiver(ringerModeListener, am.getRingerMode());
            context.registerReceiver(ringerReceiver, new IntentFilter("android.media.RINGER_MODE_CHANGED"));
        }

        AppLog.debug("AudioVolumeObserver!!!"," start");
    }

    public void unregisterRingerReceiver() {
        context.unregisterReceiver(ringerReceiver);
        ringerReceiver = null;
    }


    public interface OnVolumesChangeListener {
        void onVolumesChanged(ArrayList<Integer> streamsToUpdate);
    }

    public interface OnRingerModeChangeListener {
        void onRingerModeChanged(int ringerMode);
    }

    private static class VolumeContentObserver extends ContentObserver {

        /**
         * Slots are the stream constants 0 to 5 (voice call, system, ring, music, alarm,
         * notification), hence the length 6 and the loop bound; the constructor seeds lastVolumes
         * with the levels at start time.
         */
        private int[] currentVolumes = new int[6];
        private int[] lastVolumes = new int[6];

        /**
         * Reused by each onChange and handed to the listener as is, so a listener that keeps it
         * must copy it before the next change clears it.
         */
        ArrayList<Integer> changedIndices = new ArrayList<>();

        private AudioManager audioManager;
        private OnVolumesChangeListener listener;

        public VolumeContentObserver(Handler handler, AudioManager audioManager, OnVolumesChangeListener listener) {
            super(handler);
            this.audioManager = audioManager;
            this.listener = listener;

            this.lastVolumes[AudioManager.STREAM_VOICE_CALL] = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            this.lastVolumes[AudioManager.STREAM_SYSTEM] = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            this.lastVolumes[AudioManager.STREAM_RING] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            this.lastVolumes[AudioManager.STREAM_MUSIC] = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.lastVolumes[AudioManager.STREAM_ALARM] = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            this.lastVolumes[AudioManager.STREAM_NOTIFICATION] = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            AppLog.debug("AudioVolumeContentObserver!!!"," onChange");

            currentVolumes[AudioManager.STREAM_VOICE_CALL] = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolumes[AudioManager.STREAM_SYSTEM] = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            currentVolumes[AudioManager.STREAM_RING] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            currentVolumes[AudioManager.STREAM_MUSIC] = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolumes[AudioManager.STREAM_ALARM] = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            currentVolumes[AudioManager.STREAM_NOTIFICATION] = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            // Example: music goes from 7 to 8 with nothing else changing, so the list is [3] and
            // lastVolumes[3] becomes 8; a settings change that moves no volume leaves the list
            // empty and skips the listener.
            changedIndices.clear();
            for (int i = 0; i < 6; i++) {
                if (currentVolumes[i] != lastVolumes[i]) {
                    lastVolumes[i] = currentVolumes[i];
                    changedIndices.add(i);
                }
            }

            if (!changedIndices.isEmpty()) {
                listener.onVolumesChanged(changedIndices);
            }
        }
    }
}
