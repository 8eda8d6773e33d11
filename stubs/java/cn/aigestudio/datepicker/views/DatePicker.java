// Stand-in for the AigeStudio DatePicker library (cn.aigestudio.datepicker.views.DatePicker), which
// no registry serves: the framework's own android.widget.DatePicker, its spinners alone (the
// calendar beside them is wider than a phone), which only move the shown date, and under them an
// OK button that hands the date shown to the OnDatePickedListener as "yyyy-MM-dd".
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.aigestudio.datepicker.cons.DPMode;

import java.util.Calendar;
import java.util.Locale;

public class DatePicker extends LinearLayout {

	public interface OnDatePickedListener {
		void onDatePicked(String date);
	}

	private final android.widget.DatePicker picker;
	private OnDatePickedListener onDatePickedListener;
	private DPMode mode = DPMode.SINGLE;

	public DatePicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		picker = new android.widget.DatePicker(context);
		picker.setCalendarViewShown(false);
		addView(picker);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDatePickedListener != null)
					onDatePickedListener.onDatePicked(String.format(Locale.US, "%04d-%02d-%02d",
							picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
			}
		});
		addView(ok);
		Calendar today = Calendar.getInstance();
		picker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH), null);
	}

	/** Shows the given month; month is 1-based (1 = January). */
	public void setDate(int year, int month) {
		picker.init(year, month - 1, 1, null);
	}

	public void setMode(DPMode mode) {
		this.mode = mode;
	}

	public void setOnDatePickedListener(OnDatePickedListener listener) {
		onDatePickedListener = listener;
	}
}
