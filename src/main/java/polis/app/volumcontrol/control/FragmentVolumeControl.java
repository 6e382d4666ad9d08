/*
 * Shows the phone's ringer mode as three radio buttons and six stream volumes as sliders, and
 * keeps both in step with the system. The view is built in onCreateView, which creates one
 * StreamVolumeSlider per stream and wires the radios to modeClickListener. Changes the user makes
 * go to AudioManager, and changes made elsewhere come back through the AudioVolumeObserver
 * callbacks and onResume, which call syncRadioButtons and StreamVolumeSlider.refresh. On API 23
 * and above, a ringer change that involves silent first checks Do Not Disturb access; if it is
 * missing, the settings screen is opened and onActivityResult applies the mode once the user
 * returns.
 */
package polis.app.volumcontrol.control;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.volumcontrol.AppLog;
import polis.app.volumcontrol.AudioVolumeObserver;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.notification.AudioPolicyHelper;

public class FragmentVolumeControl extends Fragment
{
    /**
     * Kept as fields so syncRadioButtons can check the radio matching the current ringer mode.
     */
    RadioButton normalRadio;
    RadioButton silentRadio;
    RadioButton vibrateRadio;

    /**
     * The ring, notification and system sliders are refreshed after every ringer mode change,
     * because refresh disables them while the mode is silent or vibrate.
     */
    StreamVolumeSlider ringSlider;
    StreamVolumeSlider musicSlider;
    StreamVolumeSlider notificationSlider;
    StreamVolumeSlider alarmSlider;
    StreamVolumeSlider voiceCallSlider;
    StreamVolumeSlider systemSlider;
    /**
     * Started in onCreateView and stopped in onDestroyView, so it only reports while the view
     * exists.
     */
    AudioVolumeObserver volumeMonitor;

    AudioManager audioManager;
    /**
     * Passed to each refresh call so the slider can find its value label again.
     */
    View rootView;

    // Request codes for the notification policy access screen:
    // 33 = go silent, 34 = go normal, 35 = go vibrate
    private View.OnClickListener modeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Safe to cast because the listener is only attached to the three radio buttons.
            RadioButton rb = (RadioButton) view;

            AppLog.debug("FragmentVolumeControl", "Audio Mode = " + String.valueOf(audioManager.getRingerMode()));
            NotificationManager mNotificationManager = (NotificationManager)
                    getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Initialised on every click with the application context, so the helper never holds
            // on to the fragment's activity.
            AudioPolicyHelper policyHelper = AudioPolicyHelper.getInstance();
            policyHelper.init(getContext().getApplicationContext());
            switch (rb.getId())
            {
                case R.id.radioNormal:
                    AppLog.debug("FragmentVolumeControl", "Normal");
                    // Only leaving silent needs Do Not Disturb access, so going from vibrate to
                    // normal sets the mode straight away.
                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // Checked on every click instead of being cached, because the user can
                            // revoke access in settings at any time.
                            boolean isNotificationPolicyAccessGranted = mNotificationManager.isNotificationPolicyAccessGranted();
                            if (isNotificationPolicyAccessGranted)
                            {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                ringSlider.refresh(rootView);
                                notificationSlider.refresh(rootView);
                                systemSlider.refresh(rootView);
                                // The helper is only called on this granted API 23+ path, not on
                                // older devices or when the mode was already not silent.
                                policyHelper.applyRingerPolicy();
                            }
                            else
                            {
                                // Leaves the mode unchanged and returns before break;
                                // onActivityResult sets normal mode if access was granted on the
                                // settings screen.
                                requestPolicyAccess(34);
                                return;
                            }
                        }
                        else
                        {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            ringSlider.refresh(rootView);
                            notificationSlider.refresh(rootView);
                            systemSlider.refresh(rootView);
                        }
                    }else
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        ringSlider.refresh(rootView);
                        notificationSlider.refresh(rootView);
                        systemSlider.refresh(rootView);
                    }
                    break;

                case R.id.radioSilent:
                    AppLog.debug("FragmentVolumeControl", "Silent");
                    // Entering silent always needs access on API 23+, whatever the current mode
                    // is, so there is no outer mode check here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        boolean isNotificationPolicyAccessGranted = mNotificationManager.isNotificationPolicyAccessGranted();
                        if (isNotificationPolicyAccessGranted)
                        {

                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            ringSlider.refresh(rootView);
                            notificationSlider.refresh(rootView);
                            systemSlider.refresh(rootView);
                            policyHelper.applyRingerPolicy();
                        }
                        else
                        {
                            requestPolicyAccess(33);
                            return;
                        }
                    }
                    else
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        ringSlider.refresh(rootView);
                        notificationSlider.refresh(rootView);
                        systemSlider.refresh(rootView);
                    }
                    break;

                case R.id.radioVibrate:
                    AppLog.debug("FragmentVolumeControl", "Vibrate");
                    // As with normal, vibrate only needs access when it is leaving silent.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            boolean isNotificationPolicyAccessGranted = mNotificationManager.isNotificationPolicyAccessGranted();
                            if (isNotificationPolicyAccessGranted)
                            {

                                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                ringSlider.refresh(rootView);
                                notificationSlider.refresh(rootView);
                                systemSlider.refresh(rootView);
                                policyHelper.applyRingerPolicy();
                            }
                            else
                            {
                                // onActivityResult finishes this request under code 35.
                                requestPolicyAccess(35);
                                return;
                            }
                        }
                        else
                        {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            ringSlider.refresh(rootView);
                            notificationSlider.refresh(rootView);
                            systemSlider.refresh(rootView);
                        }
                    }else
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        ringSlider.refresh(rootView);
                        notificationSlider.refresh(rootView);
                        systemSlider.refresh(rootView);
                    }
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Skips the setProgress calls made by refresh, which would otherwise write the volume
            // straight back to AudioManager.
            if (fromUser)
            {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                } catch (SecurityException e) {
                    // Without Do Not Disturb access the system refuses a ring volume that enters
                    // or leaves silent; the slider goes back to the volume that stays.
                    ringSlider.refresh(rootView);
                    return;
                }

                // With progress 5 and a maximum of 7, the label reads "5/7".
                TextView volumeLevel = rootView.findViewById(R.id.ringValue);
                // Shows the requested progress, not a value read back from AudioManager.
                String volumeText = String.valueOf(progress) + "/" + String.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                volumeLevel.setText(volumeText);

                RadioButton normalRadio = rootView.findViewById(R.id.radioNormal);
                // A ring volume of 0 while normal is checked means the system may have moved the
                // ringer to vibrate or silent, so the radios and the mode-dependent sliders are
                // read again.
                if (progress == 0 && normalRadio.isChecked())
                {
                    syncRadioButtons();
                    notificationSlider.refresh(rootView);
                    systemSlider.refresh(rootView);
                }
                // The reverse case: a volume above 0 while normal is not checked may have taken
                // the ringer back to normal.
                if (progress > 0 && !normalRadio.isChecked())
                {
                    syncRadioButtons();
                    notificationSlider.refresh(rootView);
                    systemSlider.refresh(rootView);
                }

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {}
    };

    /**
     * The result comes back in onActivityResult with the same request code, which decides the mode
     * to apply.
     */
    private void requestPolicyAccess(int requestCode)
    {
        Intent turnOnDndIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivityForResult(turnOnDndIntent, requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
       // attachToRoot is false because the fragment manager adds the returned view to the
       // container.
       rootView = inflater.inflate(R.layout.fragment_volume_control, container, false);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        volumeMonitor = new AudioVolumeObserver(getContext());
        // Ringer mode changes only re-check the radios; volume changes refresh just the sliders of
        // the streams reported, and any stream type not in the switch is ignored.
        volumeMonitor.start( new AudioVolumeObserver.OnRingerModeChangeListener()
        {
            @Override
            public void onRingerModeChanged(int state)
            {
                syncRadioButtons();
            }
        }, new AudioVolumeObserver.OnVolumesChangeListener()
        {
            @Override
            public void onVolumesChanged(ArrayList<Integer> streams)
            {
                for (Integer streamType : streams)
                {
                    switch (streamType)
                    {
                        case AudioManager.STREAM_SYSTEM:
                            systemSlider.refresh(rootView);
                            break;
                        case AudioManager.STREAM_NOTIFICATION:
                            notificationSlider.refresh(rootView);
                            break;
                        case AudioManager.STREAM_RING:
                            ringSlider.refresh(rootView);
                            break;
                        case AudioManager.STREAM_MUSIC:
                            musicSlider.refresh(rootView);
                            break;
                        case AudioManager.STREAM_VOICE_CALL:
                            voiceCallSlider.refresh(rootView);
                            break;
                        case AudioManager.STREAM_ALARM:
                            alarmSlider.refresh(rootView);
                            break;
                    }
                }
            }
        });

        // Volumes are read inside the constructor, so each slider starts at the current system
        // value.
        ringSlider = new StreamVolumeSlider(rootView, audioManager, AudioManager.STREAM_RING, R.id.ringSeekBar, R.id.ringValue);
        // Replaces the listener that the StreamVolumeSlider constructor installed, so ring changes
        // go through seekBarListener and its ringer mode handling.
        ringSlider.seekBar.setOnSeekBarChangeListener(seekBarListener);

        musicSlider = new StreamVolumeSlider(rootView, audioManager, AudioManager.STREAM_MUSIC, R.id.musicSeekBar, R.id.musicValue);
        voiceCallSlider = new StreamVolumeSlider(rootView, audioManager, AudioManager.STREAM_VOICE_CALL, R.id.voiceCallSeekBar, R.id.voiceCallValue);
        alarmSlider = new StreamVolumeSlider(rootView, audioManager, AudioManager.STREAM_ALARM, R.id.alarmSeekBar, R.id.alarmValue);
        notificationSlider = new StreamVolumeSlider(rootView, audioManager, AudioManager.STREAM_NOTIFICATION, R.id.notificationSeekBar, R.id.notificationValue);
        systemSlider = new StreamVolumeSlider(rootView, audioManager, AudioManager.STREAM_SYSTEM, R.id.systemSeekBar, R.id.systemValue);

        normalRadio = rootView.findViewById(R.id.radioNormal);
        normalRadio.setOnClickListener(modeClickListener);
        silentRadio = rootView.findViewById(R.id.radioSilent);
        silentRadio.setOnClickListener(modeClickListener);
        vibrateRadio = rootView.findViewById(R.id.radioVibrate);
        vibrateRadio.setOnClickListener(modeClickListener);

        // Sets the starting radio to match the system, since the layout alone does not know the
        // mode.
        syncRadioButtons();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 34 builds a message, and it is logged for that code alone.
        String text="";
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getApplicationContext().
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Access is read again because the user may have come back from settings without granting
        // it; the mode is only changed when it was granted.
        if (requestCode == 34)
        {

            boolean isNotificationPolicyAccessGranted = mNotificationManager.isNotificationPolicyAccessGranted();
            if (isNotificationPolicyAccessGranted)
            {
                // Neither the radios nor the sliders are updated here; onResume runs after this
                // callback when the fragment returns and refreshes both.
                AudioManager audioManager = (AudioManager) getActivity().
                        getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                text="DO NOT DISTURB PERMISSION: GRANTED !!!";
            }
            else
            {
                text="DO NOT DISTURB PERMISSION: NOT GRANTED !!!";
            }
            AppLog.debug("FragmentVolumeControl", text);
        }

        if (requestCode == 35)
        {

            boolean isNotificationPolicyAccessGranted = mNotificationManager.isNotificationPolicyAccessGranted();
            if (isNotificationPolicyAccessGranted)
            {
                AudioManager audioManager = (AudioManager) getActivity().
                        getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }
        }

        if (requestCode == 33)
        {

            boolean isNotificationPolicyAccessGranted = mNotificationManager.isNotificationPolicyAccessGranted();
            if (isNotificationPolicyAccessGranted)
            {
                AudioManager audioManager = (AudioManager) getActivity().
                        getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
    }

    /**
     * Modes other than the three known ones leave the radios as they are.
     */
    public void syncRadioButtons()
    {
        RadioButton radio;

        switch(audioManager.getRingerMode())
        {
            case AudioManager.RINGER_MODE_NORMAL:
                radio = normalRadio;
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                radio = vibrateRadio;
                break;

            case AudioManager.RINGER_MODE_SILENT:
                radio = silentRadio;
                break;

            default:
                return;
        }

        radio.setChecked(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Volumes and mode may have changed while the fragment was paused, for example on the
        // settings screen, so every slider and the radios are read again.
        syncRadioButtons();
        ringSlider.refresh(rootView);
        musicSlider.refresh(rootView);
        voiceCallSlider.refresh(rootView);
        alarmSlider.refresh(rootView);
        notificationSlider.refresh(rootView);
        systemSlider.refresh(rootView);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Both calls are needed: stopping the volume monitor and unregistering the ringer
        // receiver, so no callback reaches sliders whose views are gone.
        volumeMonitor.stop();
        volumeMonitor.unregisterRingerReceiver();
    }


}
