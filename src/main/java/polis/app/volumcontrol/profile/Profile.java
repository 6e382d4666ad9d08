/*
 * Holds a named snapshot of six audio stream volumes plus the ringer mode, along with the
 * profile's database row id. captureVolumes reads every value from AudioManager, and apply writes
 * them back to the device. In apply, the volumes are set first and the ringer mode afterwards. On
 * Android M and later, a change that enters or leaves silent mode is applied only when
 * notification policy access is granted; otherwise access is requested. The profile name is saved
 * as the last used profile only when the ringer mode was actually set.
 */
package polis.app.volumcontrol.profile;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import polis.app.volumcontrol.notification.AudioPolicyHelper;
import polis.app.volumcontrol.storage.Preferences;

public class Profile {
    private String name;
    private int profileId;
    private int ringVolume;
    private int musicVolume;
    private int voiceVolume;
    private int alarmVolume;
    private int notificationVolume;
    private int systemVolume;
    private int ringerMode;
    public int selectedIndex = -1;

    public Profile() {
    }

    /**
     * Copies the name, volumes and ringer mode, but not profileId or selectedIndex; callers set
     * the id afterwards.
     */
    public Profile(Profile p) {
        this.name = p.name;

        this.ringVolume = p.ringVolume;
        this.musicVolume = p.musicVolume;
        this.voiceVolume = p.voiceVolume;
        this.alarmVolume = p.alarmVolume;
        this.notificationVolume = p.notificationVolume;
        this.systemVolume = p.systemVolume;
        this.ringerMode = p.ringerMode;
    }

    public int getId() {
        return profileId;
    }

    public void setId(int id) {
        profileId = id;
    }

    public void apply(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Preferences pref = Preferences.getInstance();
        // The Preferences singleton is initialised with the application context before
        // setLastUsedProfile uses it.
        pref.init(context.getApplicationContext());


        try {
            // A flags value of 0 asks for no volume panel and no sound while the level changes.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, this.getRingVolume(), 0);
        } catch (SecurityException e) {
            // Without Do Not Disturb access the system refuses a ring volume that enters or
            // leaves silent; the rest is still applied below.
        }
        // These streams are set without a catch, so they are applied even when the ring volume
        // above was refused.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.getMusicVolume(), 0);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.getVoiceVolume(), 0);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, this.getAlarmVolume(), 0);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, this.getNotificationVolume(), 0);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, this.getSystemVolume(), 0);



        //Switching to or from silent ringer mode needs notification policy access
        //else the access is requested
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioPolicyHelper audioPolicyHelper = AudioPolicyHelper.getInstance();
            audioPolicyHelper.init(context);
            // Apply ringmode if neither the current nor the new one is silent, or if access is granted
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && getRingerMode() != AudioManager.RINGER_MODE_SILENT || notificationManager.isNotificationPolicyAccessGranted()) {
                audioManager.setRingerMode(this.getRingerMode());
                // The last used profile is recorded only on this path.
                pref.setLastUsedProfile(getName());
                audioPolicyHelper.applyPolicy();


            } else {
                // The volumes above are already applied; only the ringer mode waits for access.
                audioPolicyHelper.requestPolicyAccess(context.getApplicationContext());
            }
        } else {
            // Before M no policy access is needed, so the ringer mode is always set.
            audioManager.setRingerMode(this.getRingerMode());
            pref.setLastUsedProfile(getName());

        }

    }

    /**
     * Captures every stored value from the device except the name and the id.
     */
    public void captureVolumes(AudioManager audioManager) {
        this.setAlarmVolume(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        this.setVoiceVolume(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        this.setMusicVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.setNotificationVolume(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        this.setRingVolume(audioManager.getStreamVolume(AudioManager.STREAM_RING));
        this.setSystemVolume(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
        this.setRingerMode(audioManager.getRingerMode());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRingVolume(int ringVolume) {
        this.ringVolume = ringVolume;
    }

    public int getRingVolume() {
        return ringVolume;
    }

    public void setMusicVolume(int musicVolume) {
        this.musicVolume = musicVolume;
    }

    public int getMusicVolume() {
        return musicVolume;
    }

    public void setVoiceVolume(int voiceVolume) {
        this.voiceVolume = voiceVolume;
    }

    public int getVoiceVolume() {
        return voiceVolume;
    }

    public void setAlarmVolume(int alarmVolume) {
        this.alarmVolume = alarmVolume;
    }

    public int getAlarmVolume() {
        return alarmVolume;
    }

    public void setNotificationVolume(int notificationVolume) {
        this.notificationVolume = notificationVolume;
    }

    public int getNotificationVolume() {
        return notificationVolume;
    }

    public void setSystemVolume(int systemVolume) {
        this.systemVolume = systemVolume;
    }

    public int getSystemVolume() {
        return systemVolume;
    }

    public void setRingerMode(int ringerMode) {
        this.ringerMode = ringerMode;
    }

    public int getRingerMode() {
        return ringerMode;
    }
}
