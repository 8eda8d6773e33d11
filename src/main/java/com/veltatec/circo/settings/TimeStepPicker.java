/*
 * A time picker whose minute spinner steps in half hours. The constructor finds the framework's
 * internal minute spinner by reflection and gives it six indexes labelled 00, 30, 00, 30, 00, 30.
 * The minute getter and setter convert between those indexes and real minutes. An internal change
 * listener moves the hour when the spinner crosses from one pair of indexes to the next, then
 * passes the corrected time to the caller's listener.
 */
package com.veltatec.circo.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TimeStepPicker extends TimePicker {

	private OnTimeChangedListener timeChangedListener;
	private int range = 1;
	/**
	 * The last spinner index seen; it is -1 until the first change callback, which only records
	 * it.
	 */
	private int prevMin = -1;
	private static final int TIME_PICKER_MINUTE_INTERVAL = 30;

	public TimeStepPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		try {
			// change min text.
			Class<?> idClass = Class.forName("com.android.internal.R$id");
			Field field = idClass.getField("minute");
			NumberPicker minuteSpinner = (NumberPicker) findViewById(field.getInt(null));
			minuteSpinner.setMaxValue(maxMinuteIndex());
			List<String> displayedValues = new ArrayList<String>();
			for (int i = 0; i < 60; i += TIME_PICKER_MINUTE_INTERVAL) {
				displayedValues.add(String.format("%02d", i));
			}

			for (int i = 0; i < 60; i += TIME_PICKER_MINUTE_INTERVAL) {
				displayedValues.add(String.format("%02d", i));
			}

			for (int i = 0; i < 60; i += TIME_PICKER_MINUTE_INTERVAL) {
				displayedValues.add(String.format("%02d", i));
			}
			minuteSpinner
					.setDisplayedValues(displayedValues
							.toArray(new String[displayedValues.size()]));
			// range stays 1, a plain 0-59 spinner, if anything above throws; 2 means each pair of
			// indexes makes up one hour.
			range = 2;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int maxMinuteIndex() {
		return 5;
	}

	private OnTimeChangedListener internalTimeChangedListener = new OnTimeChangedListener() {

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			int currMin = TimeStepPicker.super.getCurrentMinute();

			if (prevMin < 0) {
				prevMin = currMin;
			} else if (prevMin != currMin && range == 2) {
				int shift = currMin > prevMin ? 1 : -1;
				prevMin = currMin;
				// Moving up onto index 2 or 4 starts a new hour, e.g. hour 9 at index 1 (30)
				// moving to index 2 gives 10:00; index 0 is excluded.
				if (shift == 1 && currMin % range == 0 && currMin != 0) {
					setCurrentHour((getCurrentHour() + 1) % 24);
				} else if (shift == -1 && currMin % range == (range - 1)
						&& currMin != maxMinuteIndex()) {
					// Moving down onto index 1 or 3 goes back one hour, wrapping 0 to 23; the top
					// index 5 is excluded.
					setCurrentHour((getCurrentHour() + 23) % 24);
				}

			}

			// The caller must have set a listener before any change arrives.
			timeChangedListener.onTimeChanged(view, getCurrentHour(),
					getCurrentMinute());
		}
	};

	@Override
	public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
		super.setOnTimeChangedListener(internalTimeChangedListener);
		timeChangedListener = onTimeChangedListener;
	}

	@Override
	public Integer getCurrentMinute() {
		// Maps an index to minutes, e.g. index 3 gives 90 % 60 = 30; a plain spinner gives minutes.
		if (range != 2)
			return super.getCurrentMinute();
		return (super.getCurrentMinute() * TIME_PICKER_MINUTE_INTERVAL) % 60;
	}

	@Override
	public void setCurrentMinute(Integer currentMinute) {
		if (range == 2)
			currentMinute = (currentMinute % 60) / TIME_PICKER_MINUTE_INTERVAL;
		super.setCurrentMinute(currentMinute);
	}
	

}
