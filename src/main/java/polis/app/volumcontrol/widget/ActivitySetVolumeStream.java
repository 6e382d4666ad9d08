/*
 * Shows a floating card with one volume slider for the stream named by the StreamType extra that
 * WidgetProvider puts on each widget button. The card is placed at the vertical position stored in
 * Preferences and can be dragged. Each move writes the card's new screen position, less the status
 * bar height, back into Preferences, so the next launch opens it there. A click on the surrounding
 * layout closes the activity, and the StreamVolumeSlider built for the chosen stream works on the
 * shared seek bar and value views.
 */
package polis.app.volumcontrol.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.control.StreamVolumeSlider;
import polis.app.volumcontrol.storage.Preferences;

public class ActivitySetVolumeStream extends Activity implements View.OnTouchListener {
    /**
     * Holds the stored card position after onCreate, then, from the first touch down, the distance
     * between the card top and the finger.
     */
    float dragOffset ;
    Preferences preferences;

    /**
     * Reads the platform's status_bar_height dimension; if it is absent, falls back to 25 dp, or
     * 24 dp on M and later, converted to pixels and rounded up. Example: density 1.5 before M
     * gives ceil(37.5) = 38.
     */
    private static int getStatusBarHeight(Context context){
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            int pixels = 25;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pixels = 24;
            result = (int) Math.ceil(pixels * resources.getDisplayMetrics().density);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget_set_stream);
        preferences = Preferences.getInstance();
        // Initialised before getWidgetVolumeY is called below.
        preferences.init(getApplicationContext());

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final View cardView = findViewById(R.id.card_view_stream_widget);
        // ViewPropertyAnimator.withEndAction, used in onTouch, needs API 16, so older versions get
        // neither the stored position nor dragging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            dragOffset = preferences.getWidgetVolumeY();
            // Zero duration moves the card at once.
            cardView.animate().y(dragOffset).setDuration(0).start();
            cardView.setOnTouchListener(this);
        }
        // close activity on touch outside card
        final View dragView = findViewById(R.id.layout_widget_set_stream);
        dragView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // set controls in depend to "streamType"
        String streamType = "";
        ImageView streamImage = findViewById(R.id.streamImage);
        TextView streamText = findViewById(R.id.streamText);
        Bundle bundle = getIntent().getExtras();

        // Without extras, streamType stays empty and the default case returns, so no slider is
        // built.
        if(bundle != null) {
            streamType = bundle.getString("StreamType");
        }
        switch (streamType){
            case "Ring":
                // The slider is wired to the views in its constructor, so no reference to it is
                // kept.
                new StreamVolumeSlider(dragView, mAudioManager,
                        AudioManager.STREAM_RING, R.id.streamSeekBar, R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_notifications_white_24dp);
                streamText.setText(R.string.ringTitle);
                break;
            case "Music":
                new StreamVolumeSlider(dragView, mAudioManager,
                        AudioManager.STREAM_MUSIC, R.id.streamSeekBar, R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_music_note_white_24dp);
                streamText.setText(R.string.musicTitle);
                break;
            case "Voice":
                new StreamVolumeSlider(dragView, mAudioManager,
                        AudioManager.STREAM_VOICE_CALL, R.id.streamSeekBar, R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_call_white_24dp);
                streamText.setText(R.string.voiceCallTitle);
                break;
            case "Alarm":
                new StreamVolumeSlider(dragView, mAudioManager,
                        AudioManager.STREAM_ALARM, R.id.streamSeekBar, R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_alarm_white_24dp);
                streamText.setText(R.string.alarmTitle);
                break;
            case "Notification":
                new StreamVolumeSlider(dragView, mAudioManager,
                        AudioManager.STREAM_NOTIFICATION, R.id.streamSeekBar, R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_message_white_24dp);
                streamText.setText(R.string.notificationTitle);
                break;
            case "System":
                new StreamVolumeSlider(dragView, mAudioManager,
                        AudioManager.STREAM_SYSTEM, R.id.streamSeekBar, R.id.streamValue);
                streamImage.setImageResource(R.drawable.ic_phone_android_white_24dp);
                streamText.setText(R.string.systemTitle);
                break;
            default:
                return;
        }
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Example: a card at y 300 grabbed at raw y 400 gives -100; a move to raw y
                    // 450 then places the card at 350, keeping the grab point under the finger.
                    dragOffset = view.getY() - event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    view.animate().y(event.getRawY() + dragOffset).setDuration(0).withEndAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    int[] location = new int[2];
                                    view.getLocationOnScreen(location);
                                    // This screen position less the status bar height is the value
                                    // onCreate later passes to animate().y.
                                    float y = location[1] - getStatusBarHeight(getBaseContext());
                                    preferences.setWidgetVolumeY(y);
                                }
                            }
                    ).start();
                    break;

                default:
                    // Other actions, such as ACTION_UP, are reported as not consumed.
                    return false;
            }
            return true;
        }
        return true;
    }
}
