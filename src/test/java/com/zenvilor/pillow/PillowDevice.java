package com.zenvilor.pillow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start class: plays the phone's part for the app under Robolectric, and no more. It gives
 * the media player its media info (the device's decoder) and a real player's state rules, gives
 * the phone an accelerometer, creates the real SoundService and hands its binder to the app's
 * bind, delivers each intent that the app (or the shutoff alarm) starts the service with, destroys
 * the service when the app stops it, shows the options menu, launches the real BitmapMesh and
 * saves the screen to target/screen.png. Run it with {@code mvn -q test -Dtest=PillowDevice};
 * the tests reuse it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PillowDevice {

	/**
	 * Null while no service runs; deliver destroys it and clears this on a stop.
	 */
	ServiceController<SoundService> service;
	/** Each intent delivered to the service, in order. */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Counts up from 1 with each delivered intent, as start ids do.
	 */
	private int startId;
	/**
	 * The phone-wide setup below runs once per instance.
	 */
	private boolean booted;

	@Test
	public void start() throws Exception {
		Activity pillow = launch().get();
		File screen = new File("target/screen.png");
		saveScreen(pillow, screen);
		assertTrue(screen.length() > 0);
	}

	/** Launches the pillow screen as the launcher would, and runs the service it starts. */
	public ActivityController<BitmapMesh> launch() {
		service();
		ActivityController<BitmapMesh> pillow = Robolectric.buildActivity(BitmapMesh.class).setup();
		deliver();
		return pillow;
	}

	/** The running SoundService, created (and offered to binds) when none runs, on a booted phone. */
	public SoundService service() {
		if (!booted) {
			booted = true;
			// Every source reports a 250 ms duration with no preparation delay.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
			// As on a phone, a player call that its state does not allow fails, and each sound is
			// told by where its slice of the package starts.
			System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
			// holds in PillowScreenTest builds its expected source through this same transform, so
			// both sides match only when the offsets match.
			DataSource.setFileDescriptorTransform((fd, offset) -> "pillow.apk@" + offset);
			SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
			// Without this, getDefaultSensor for the accelerometer returns null and the app gets
			// no shake or turn events.
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		if (service == null) {
			// Only created; its start intents arrive through deliver, in order.
			service = Robolectric.buildService(SoundService.class).create();
			// Registered before the activity is built, so the activity's bindService gets this
			// binder.
			host().setComponentNameAndServiceForBindService(
					new ComponentName(context(), SoundService.class), service.get().onBind(null));
		}
		return service.get();
	}

	/** Hands the service each intent started since the last call, and destroys it when stopped. */
	public void deliver() {
		// The first idle runs posted work that starts or stops the service; the second runs what
		// those starts post in turn.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = host().getNextStartedService()) != null; ) {
			started.add(intent);
			service().onStartCommand(intent, 0, ++startId);
		}
		// The stop is taken off the queue even when no service runs, and only one per call; a
		// later start makes a fresh service through service().
		if (host().getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires the shutoff alarm that the app set, and runs the start it sends. */
	public void fireAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		deliver();
	}

	/** The options menu as the menu key shows it now. */
	public static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Called after onCreateOptionsMenu so item visibility reflects the current state.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks an options menu item and runs what it starts. */
	public void pick(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		deliver();
	}

	/** The text of the ongoing notification in the shade, or null when none is up. */
	public static String notificationText() {
		NotificationManager shade = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(shade).getAllNotifications())
			if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
				return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		return null;
	}

	public static void saveScreen(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the window must be laid out first.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowApplication host() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}
}
