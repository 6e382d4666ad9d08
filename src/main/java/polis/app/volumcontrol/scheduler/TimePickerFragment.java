package polis.app.volumcontrol.scheduler;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker dialog that hands the chosen time to a TimeSetCallback.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private ScheduleAdapter.TimeSetCallback callback;

	/**
	 * This must be set before the dialog is shown; onTimeSet calls the callback without a null
	 * check.
	 */
	public void setCallback(ScheduleAdapter.TimeSetCallback callback) {
		this.callback = callback;
	}

	/**
	 * The picker shows 12- or 24-hour time according to the device setting.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// hourOfDay is 0-23 whatever display mode the picker used.
		callback.setTime(hourOfDay, minute);
	}
}
