package com.zenvilor.pillow;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Preference row that owns the auto shutoff time, saved as minutes after midnight under its key,
 * and shows it beside the title.
 */
public class MyPreference extends Preference {

	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_widget_mypreference);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The parts are hour, ":", padded minutes, then AM or PM, which goes in its own view.
		String[] str = timeFormat.timeFormat(getHours(), getMinutes());
		((TextView) view.findViewById(R.id.clock)).setText(str[0] + str[1] + str[2]);
		((TextView) view.findViewById(R.id.mypreference_ampm)).setText(str[3]);
	}

	/** Saves the new time, which notifies the shared preference listeners, and redraws the row. */
	public void timeChange(int hours, int minutes) {
		// Stored as a single count, for example 7:30 gives 7 * 60 + 30 = 450.
		persistInt(hours * 60 + minutes);
		notifyChanged();
	}

	public int getHours() {
		// With nothing saved the time reads 0, which is midnight, 12:00 AM.
		return getPersistedInt(0) / 60;
	}

	public int getMinutes() {
		return getPersistedInt(0) % 60;
	}
}
