/*
 * Tests the settings screen and the auto shutoff alarm. Settings are opened from the pillow
 * screen's menu, with the pillow screen paused and stopped around it as a covering activity would
 * do. Rows are tapped by preference key, and the tests check the scheduled alarm, toasts, the
 * shutoff row's text and the notification. Further tests check the timeFormat helpers directly.
 * All times come from at(), a fixed local day, so trigger times compare exactly.
 */
package com.zenvilor.pillow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Menu item id of Settings on the pillow screen.
	 */
	private static final int SETTINGS_ID = 4;

	private final PillowDevice device = new PillowDevice();

	/** The local time on 10 March 2026 at this hour and minute. */
	private static long at(int hour, int minute) {
		Calendar day = Calendar.getInstance();
		// clear() drops the seconds and milliseconds of the current time, so the result equals an
		// alarm trigger time exactly.
		day.clear();
		day.set(2026, Calendar.MARCH, 10, hour, minute);
		return day.getTimeInMillis();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) PillowDevice.context().getSystemService(Context.ALARM_SERVICE));
	}

	/** Picks Settings on the pillow screen, which then leaves view, and opens the settings. */
	private ActivityController<AdvancedPreferences> settings(ActivityController<BitmapMesh> pillow) {
		device.pick(pillow.get(), SETTINGS_ID);
		// The pillow screen pauses before the settings are built and stops after they are shown,
		// the order Android uses when one activity covers another.
		pillow.pause();
		ActivityController<AdvancedPreferences> screen = Robolectric.buildActivity(AdvancedPreferences.class,
				shadowOf(pillow.get()).getNextStartedActivity()).setup();
		pillow.stop();
		return screen;
	}

	/** Goes back from the settings to the pillow screen. */
	private static void back(ActivityController<AdvancedPreferences> screen, ActivityController<BitmapMesh> pillow) {
		// The reverse order: settings pause, the pillow screen restarts and resumes, then settings
		// stop, so the resume sees the changed preferences.
		screen.pause();
		pillow.restart().resume();
		screen.stop();
	}

	/** Taps the settings row of the preference with this key. */
	private void tap(AdvancedPreferences screen, String key) {
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference(key))
				screen.getListView().performItemClick(null, i, 0);
		device.deliver();
	}

	@Test
	public void tickingTheAlarmSetsTheShutoffAndUntickingCancelsIt() {
		// 450 is 7 * 60 + 30, that is 7:30, since MyPreference stores hours * 60 + minutes.
		PillowScreenTest.prefs().edit().putInt("my_preference", 450).commit();
		SystemClock.setCurrentTimeMillis(at(6, 0));
		ActivityController<AdvancedPreferences> screen = settings(device.launch());

		tap(screen.get(), "alarm_onoff");
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// At 6:00, 7:30 is still ahead today, so the wakeup alarm is set for today.
		assertEquals(at(7, 30), alarm.triggerAtTime);
		// The alarm's operation targets SoundService, which is how fireAlarm reaches the service.
		assertEquals(SoundService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals("Auto shutoff set for 7:30 AM", ShadowToast.getTextOfLatestToast());

		tap(screen.get(), "alarm_onoff");
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void settingTheShutoffTimeSavesShowsAndReArmsIt() {
		PillowScreenTest.prefs().edit().putBoolean("alarm_onoff", true).commit();
		SystemClock.setCurrentTimeMillis(at(6, 0));
		ActivityController<BitmapMesh> pillow = device.launch();
		device.pick(pillow.get(), PillowScreenTest.PLAY_ID);
		AdvancedPreferences screen = settings(pillow).get();

		tap(screen, "my_preference");
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// With no time saved, the picker opens at 0:00, which is what MyPreference reads when
		// nothing is stored.
		assertEquals(0, shadowOf(dialog).getHourOfDay());
		assertEquals(0, shadowOf(dialog).getMinute());
		dialog.updateTime(7, 30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// deliver runs any service start the time change sends before the checks.
		device.deliver();

		assertEquals(450, PillowScreenTest.prefs().getInt("my_preference", 0));
		View row = screen.findPreference("my_preference").getView(null, screen.getListView());
		// The clock view joins hour, colon and minutes; AM or PM sits in its own view.
		assertEquals("7:30", ((TextView) row.findViewById(R.id.clock)).getText().toString());
		assertEquals("AM", ((TextView) row.findViewById(R.id.mypreference_ampm)).getText().toString());
		assertEquals(at(7, 30), alarms().peekNextScheduledAlarm().triggerAtTime);
		// While a sound plays with the shutoff on, the notification shows the shutoff time after
		// the sound name.
		assertEquals("Park train (Shutoff at 7:30 AM)", PillowDevice.notificationText());
	}

	@Test
	public void theAlarmShutsOffThePlayingSoundAndPlayReArmsIt() {
		PillowScreenTest.prefs().edit().putBoolean("alarm_onoff", true).putInt("my_preference", 450).commit();
		ActivityController<BitmapMesh> pillow = device.launch();
		device.pick(pillow.get(), PillowScreenTest.PLAY_ID);

		// fireAlarm fires the scheduled alarm and delivers its start to the service, as the phone
		// would.
		device.fireAlarm();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(PillowScreenTest.player(device.service())).getState());
		assertNull(PillowDevice.notificationText());
		assertEquals("Pillow auto shutoff", ShadowToast.getTextOfLatestToast());
		// The fired alarm leaves none scheduled; picking Play again schedules a new one.
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		device.pick(pillow.get(), PillowScreenTest.PLAY_ID);
		assertFalse(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void squishTogglesBetweenTheMeshAndThePillowLayout() {
		ActivityController<BitmapMesh> pillow = device.launch();
		ActivityController<AdvancedPreferences> screen = settings(pillow);
		tap(screen.get(), "squish_onoff");
		back(screen, pillow);
		// Ticking squish shows the mesh view once the screen resumes; ticking it again brings back
		// the pillow layout.
		assertTrue(PillowScreenTest.content(pillow.get()) instanceof BitmapMesh.SampleView);

		screen = settings(pillow);
		tap(screen.get(), "squish_onoff");
		back(screen, pillow);
		assertEquals(R.layout.pillow_activity, PillowScreenTest.content(pillow.get()).getSourceLayoutResId());
	}

	@Test
	public void timeFormatGivesTwelveHourTimeWithPaddedMinutes() {
		// Hour 0 reads as 12 AM and hour 12 as 12 PM, and minutes are padded to two digits.
		assertArrayEquals(new String[] { "12", ":", "05", "AM" }, timeFormat.timeFormat(0, 5));
		assertArrayEquals(new String[] { "12", ":", "00", "PM" }, timeFormat.timeFormat(12, 0));
		assertArrayEquals(new String[] { "1", ":", "30", "PM" }, timeFormat.timeFormat(13, 30));
		// simpleTime takes minutes after midnight: 719 is 11 * 60 + 59, so 11:59 AM, and 1330 is
		// 22 * 60 + 10, so 10:10 PM.
		assertEquals("11:59 AM", timeFormat.simpleTime(719));
		assertEquals("10:10 PM", timeFormat.simpleTime(1330));
	}

	@Test
	public void initAlarmPicksTodayUntilThatMinuteHasPassed() {
		Context context = PillowDevice.context();
		SystemClock.setCurrentTimeMillis(at(7, 29));
		timeFormat.initAlarm(450, context, true);
		// One minute before 7:30, the alarm is set for 7:30 today.
		assertEquals(at(7, 30), alarms().getNextScheduledAlarm().triggerAtTime);
		assertEquals("Auto shutoff set for 7:30 AM", ShadowToast.getTextOfLatestToast());

		SystemClock.setCurrentTimeMillis(at(7, 30));
		// At exactly 7:30 the minute counts as passed, so the alarm moves one day later and the
		// toast says tomorrow.
		timeFormat.initAlarm(450, context, true);
		assertEquals(at(7, 30) + AlarmManager.INTERVAL_DAY, alarms().getNextScheduledAlarm().triggerAtTime);
		assertEquals("Auto shutoff set for 7:30 AM, tomorrow", ShadowToast.getTextOfLatestToast());
	}
}
