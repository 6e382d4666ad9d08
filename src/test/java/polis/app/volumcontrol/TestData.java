package polis.app.volumcontrol;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import polis.app.volumcontrol.profile.Profile;
import polis.app.volumcontrol.storage.DatabaseHelper;

public class TestData {
    // stores a profile with the given music volume and ringer mode, and returns its id
    public static int insertProfile(DatabaseHelper db, String name, int music, int ringerMode) {
        Profile profile = new Profile();
        profile.setName(name);
        profile.setMusicVolume(music);
        profile.setRingerMode(ringerMode);
        db.insertProfile(profile);
        // The id is read back as the last inserted one, so profile inserts must not interleave.
        return db.getLastProfileId();
    }

    // A device without a vibrator: ring volume 0 means silent, and without Do Not Disturb access the
    // platform refuses a ring volume that enters or leaves silent.
    @Implements(AudioManager.class)
    public static class NoVibratorAudioManager extends ShadowAudioManager {
        @Implementation
        protected void setStreamVolume(int streamType, int index, int flags) {
            NotificationManager policy = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // (silent) == (index > 0) is true exactly when the change crosses silent. Normal with
            // index 0 throws, silent with index 3 throws, and normal with 3 passes.
            if (streamType == AudioManager.STREAM_RING && (getRingerMode() == AudioManager.RINGER_MODE_SILENT) == (index > 0)
                    && !policy.isNotificationPolicyAccessGranted()) {
                throw new SecurityException("Not allowed to change Do Not Disturb state");
            }
            // Every other change goes to the stock shadow.
            super.setStreamVolume(streamType, index, flags);
        }
    }
}
