/*
 * Settings screen that loads its preferences from XML, opens a time picker when the time
 * preference is tapped, and reacts to changes in the alarm switch and the alarm time. The picker's
 * listener hands the chosen hour and minute back to the preference. Changes to either stored key
 * reach onSharedPreferenceChanged, which re-arms or cancels the alarm and then starts SoundService
 * with the switch state. That listener is registered only between onResume and onPause.
 */
package com.zenvilor.pillow;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.TimePicker;

public class AdvancedPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String KEY_ALARM = "alarm_onoff";
	public static final String KEY_MY_PREFERENCE = "my_preference";

	static final int TIME_DIALOG_ID = 0;

	private PendingIntent mAlarmSender;
	Preference mPickTime;
	int mHour;
	int mMinute;

	/**
	 * The cast assumes the preference found in onCreate is a MyPreference.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			((MyPreference) mPickTime).timeChange(mHour, mMinute);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advanced_preferences);
		mPickTime = findPreference(KEY_MY_PREFERENCE);
		mPickTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showDialog(TIME_DIALOG_ID);
				// Returning false lets the preference's default click handling still run after the
				// dialog is requested.
				return false;
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case TIME_DIALOG_ID:
			// The dialog opens at the time the preference currently holds, and false selects
			// 12-hour display.
			int tmpH = ((MyPreference) mPickTime).getHours();
			int tmpM = ((MyPreference) mPickTime).getMinutes();
			dlg = new TimePickerDialog(this, mTimeSetListener, tmpH, tmpM, false);
			break;
		}
		return dlg;
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Both values are read before branching, so the intent sent at the end carries the switch
		// state even when only the time changed.
		boolean onoff = sharedPreferences.getBoolean(KEY_ALARM, false);
		int time = sharedPreferences.getInt(KEY_MY_PREFERENCE, 0);
		boolean go = false;
		if (key.equals(KEY_MY_PREFERENCE)) {
			timeFormat.initAlarm(time, this, true);
			go = true;
		} else if (key.equals(KEY_ALARM)) {
			if (!onoff) {
				// AlarmManager.cancel removes only alarms whose PendingIntent matches this one, so
				// the request code, target service and action must agree with those the alarm was
				// set with.
				PendingIntent sender = PendingIntent.getService(this, 3,
						new Intent(this, SoundService.class).setAction("com.android.PILLOWLALARM"),
						PendingIntent.FLAG_ONE_SHOT);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender);
			} else {
				timeFormat.initAlarm(time, this, true);
			}
			go = true;
		}
		// Changes to any other key leave go false, so they do not restart the service.
		if (go) {
			Intent i = new Intent(this, SoundService.class);
			i.setAction("com.android.PILLOWLALARM");
			i.putExtra("updateNM", onoff);
			this.startService(i);
		}
	}

	@Override
	protected void onStop() {
		// Finishing here closes the screen whenever it leaves view instead of keeping it on the
		// back stack.
		finish();
		super.onStop();
	}

}
