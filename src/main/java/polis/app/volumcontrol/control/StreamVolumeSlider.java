/*
 * Binds one audio stream to a SeekBar and its "current/max" label. The constructor sizes the bar
 * to the stream's maximum, fills in the current volume and installs a listener that writes what
 * the user drags to AudioManager. refresh reads the volume back into the bar and label, and it
 * disables the ring, notification and system bars while the ringer is silent or vibrate.
 */
package polis.app.volumcontrol.control;

import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class StreamVolumeSlider {
    /**
     * Holds the stream, maximum and label it was built for, so each drag can update the label
     * without looking it up.
     */
    private class VolumeProgressListener implements SeekBar.OnSeekBarChangeListener {
        private int streamType;
        private int maxVolume;
        private TextView valueText;

        VolumeProgressListener(int streamType, int maxVolume, TextView valueText)
        {
            this.streamType = streamType;
            this.maxVolume = maxVolume;
            this.valueText = valueText;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser)
            {
                // Flags of 0 change the volume without showing the system volume panel or playing
                // a sound.
                audioManager.setStreamVolume(streamType, progress, 0);
                // Reads the volume back instead of showing progress, so the label shows the value
                // AudioManager actually applied.
                valueText.setText(String.valueOf(audioManager.getStreamVolume(streamType)) + "/" + String.valueOf(maxVolume));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    }



    AudioManager audioManager;
    SeekBar seekBar;
    int valueTextId;
    private int streamType;

    /**
     * The bar's maximum is set before its progress, so the current volume is not cut off at the
     * bar's default maximum.
     */
    public StreamVolumeSlider(View rootView, AudioManager audioManager, int streamType, int seekBarId, int valueTextId)
    {
        this.audioManager = audioManager;
        this.streamType = streamType;
        this.valueTextId = valueTextId;

        int streamMaxVolume = audioManager.getStreamMaxVolume(streamType);
        int streamCurrentVolume = audioManager.getStreamVolume(streamType);

        seekBar = rootView.findViewById(seekBarId);
        seekBar.setMax(streamMaxVolume);
        seekBar.setProgress(streamCurrentVolume);

        TextView volumeLevel = rootView.findViewById(valueTextId);
        String volumeText = String.valueOf(streamCurrentVolume) + "/" + String.valueOf(streamMaxVolume);
        volumeLevel.setText(volumeText);

        seekBar.setOnSeekBarChangeListener(new VolumeProgressListener(streamType, streamMaxVolume, volumeLevel));


        // apply the enabled state for the current ringer mode
        refresh(rootView);

    }

    public void refresh(View rootView)
    {

        // With the ringer in vibrate, a ring slider is disabled while a music slider stays
        // enabled; in normal mode all of them are enabled.
        if( ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || ( audioManager.getRingerMode() ==  AudioManager.RINGER_MODE_VIBRATE) )
                && ((streamType == AudioManager.STREAM_RING) || (streamType == AudioManager.STREAM_NOTIFICATION) || (streamType == AudioManager.STREAM_SYSTEM)))
            seekBar.setEnabled(false);
        else
            seekBar.setEnabled(true);

        // This call passes fromUser as false, so neither listener writes the value back to
        // AudioManager.
        seekBar.setProgress(audioManager.getStreamVolume(streamType));

        TextView volumeLevel = rootView.findViewById(valueTextId);
        String volumeText = String.valueOf(audioManager.getStreamVolume(streamType)) + "/" + String.valueOf(audioManager.getStreamMaxVolume(streamType));
        volumeLevel.setText(volumeText);

    }
}
