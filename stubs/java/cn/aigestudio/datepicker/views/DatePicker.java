// Stand-in for the AigeStudio DatePicker library (cn.aigestudio.datepicker.views.DatePicker), which
// no registry serves: a frame holding the framework's own android.widget.DatePicker, its spinners
// alone (the calendar beside them is wider than a phone); a date picked there goes to the
// OnDatePickedListener as "yyyy-MM-dd".
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.widget.FrameLayout;

import cn.aigestudio.datepicker.cons.DPMode;

import java.util.Calendar;
import java.util.Locale;

public class DatePicker extends FrameLayout {

	public interface OnDatePickedListener {
		void onDatePicked(String date);
	}

	private final android.widget.DatePicker picker;
	private OnDatePickedListener onDatePickedListener;
	private String picked; // the framework picker may report one change twice
	private DPMode mode = DPMode.SINGLE;

	public DatePicker(Context context) {
		super(context);
		picker = new android.widget.DatePicker(context);
		picker.setCalendarViewShown(false);
		addView(picker);
		Calendar today = Calendar.getInstance();
		picker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH), onDateChangedListener);
	}

	/** Shows the given month; month is 1-based (1 = January). */
	public void setDate(int year, int month) {
		picker.init(year, month - 1, 1, onDateChangedListener);
	}

	public void setMode(DPMode mode) {
		this.mode = mode;
	}

	public void setOnDatePickedListener(OnDatePickedListener listener) {
		onDatePickedListener = listener;
	}

	private final android.widget.DatePicker.OnDateChangedListener onDateChangedListener =
			new android.widget.DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String date = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
			if (onDatePickedListener != null && !date.equals(picked)) {
				picked = date;
				onDatePickedListener.onDatePicked(date);
			}
		}
	};
}
