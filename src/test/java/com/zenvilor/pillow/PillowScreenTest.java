/*
 * Tests the pillow screen (BitmapMesh) and SoundService, running through PillowDevice. They cover
 * launch with the saved sound and the layout chosen by display rotation. They check how the Play,
 * Stop and Back items change player state, notification and menu. They test the squish mesh's
 * touch, jolt and rotation, and start intents sent straight to the service. Static helpers read
 * the default preferences, fetch the service's player, compare its data source with a raw sound
 * and return the screen's content view; the other test classes reuse them.
 */
package com.zenvilor.pillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PillowScreenTest {

	/**
	 * Options menu item ids by which the tests click and look up items on the pillow screen.
	 */
	static final int BACK_ID = 1;
	static final int PLAY_ID = 2;
	static final int STOP_ID = 3;

	private final PillowDevice device = new PillowDevice();

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(PillowDevice.context());
	}

	static MediaPlayer player(SoundService service) {
		// Reads the service's private player field by reflection, so tests can check its state
		// directly.
		return ReflectionHelpers.getField(service, "mp");
	}

	/** Whether the player holds the given raw sound. */
	static boolean holds(MediaPlayer mp, int sound) throws Exception {
		// Builds the data source the player would get for this raw sound and compares it with the
		// player's own. Under the descriptor transform PillowDevice sets, sounds differ by their
		// start offset in the package.
		try (AssetFileDescriptor f = PillowDevice.context().getResources().openRawResourceFd(sound)) {
			return DataSource.toDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength())
					.equals(shadowOf(mp).getDataSource());
		}
	}

	static View content(BitmapMesh pillow) {
		// The first child of the content frame is the view the screen set: either an inflated
		// layout or the mesh view.
		return ((ViewGroup) pillow.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void launchShowsPillowAndStartsAndBindsTheSavedSound() {
		prefs().edit().putInt("current_sound", 2).commit();
		BitmapMesh pillow = device.launch().get();

		assertEquals(R.layout.pillow_activity, content(pillow).getSourceLayoutResId());
		// The first start the service received carries the saved index under "snd".
		assertEquals(2, device.started.get(0).getIntExtra("snd", -1));
		// A non-null mpInterface shows the screen has bound the service by the end of launch.
		assertNotNull(pillow.mpInterface);
	}

	@Test
	public void launchOnARotatedDisplayShowsTheLandscapeLayout() {
		Display display = ((WindowManager) PillowDevice.context().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Rotating the default display before launch makes the screen choose its landscape layout.
		shadowOf(display).setRotation(Surface.ROTATION_90);
		BitmapMesh pillow = device.launch().get();
		assertEquals(R.layout.pillow_activity_land, content(pillow).getSourceLayoutResId());
	}

	@Test
	public void playLoopsTheSoundWithNotificationAndToastThenStopPauses() {
		BitmapMesh pillow = device.launch().get();
		assertTrue(PillowDevice.menu(pillow).findItem(PLAY_ID).isVisible());

		device.pick(pillow, PLAY_ID);
		MediaPlayer mp = player(device.service());
		assertTrue(mp.isPlaying());
		assertTrue(mp.isLooping());
		assertEquals("Park train", PillowDevice.notificationText());
		assertEquals("Park train", ShadowToast.getTextOfLatestToast());
		// While playing, the menu hides Play and shows Stop; after Stop, Play shows again.
		Menu menu = PillowDevice.menu(pillow);
		assertFalse(menu.findItem(PLAY_ID).isVisible());
		assertTrue(menu.findItem(STOP_ID).isVisible());

		device.pick(pillow, STOP_ID);
		// Stop pauses the player rather than releasing it, and takes down the ongoing
		// notification.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());
		assertNull(PillowDevice.notificationText());
		assertTrue(PillowDevice.menu(pillow).findItem(PLAY_ID).isVisible());
	}

	@Test
	public void backStopsTheServiceAndFinishes() {
		ActivityController<BitmapMesh> pillow = device.launch();
		device.pick(pillow.get(), PLAY_ID);
		MediaPlayer mp = player(device.service());

		device.pick(pillow.get(), BACK_ID);
		// Back stops the service, so PillowDevice destroys it and clears its controller; the
		// player reaches END, the state after release.
		assertNull(device.service);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertNull(PillowDevice.notificationText());
		assertTrue(pillow.get().isFinishing());
	}

	@Test
	public void squishModeDentsTheMeshAJoltRebuildsItAndATurnRotatesIt() {
		prefs().edit().putBoolean("squish_onoff", true).commit();
		ActivityController<BitmapMesh> controller = device.launch();
		View mesh = content(controller.get());
		assertTrue(mesh instanceof BitmapMesh.SampleView);

		// A single press on the mesh must move at least one inner vertex away from its original
		// place.
		mesh.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 160, 235, 0));
		float[] verts = ReflectionHelpers.getField(mesh, "mVerts");
		float[] orig = ReflectionHelpers.getField(mesh, "mOrig");
		boolean dented = false;
		for (int i = 0; i < verts.length / 2; i++) {
			// Vertices are stored as x,y pairs in rows of 17, so i % 17 is the column and i / 17
			// the row. Points in the first two or last two columns, the first two rows, or any row
			// past 17 must not move.
			int x = i % 17, y = i / 17;
			boolean moved = verts[i * 2] != orig[i * 2] || verts[i * 2 + 1] != orig[i * 2 + 1];
			if (x < 2 || x > 14 || y < 2 || y > 17)
				assertFalse("outer ring point " + x + "," + y + " moved", moved);
			dented |= moved;
		}
		assertTrue(dented);

		SensorManager sensors = (SensorManager) PillowDevice.context().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 30, 0, 0 }).build());
		assertNotEquals(mesh, content(controller.get()));

		Configuration land = new Configuration(controller.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Reporting a landscape configuration sets the static rotation to 90 degrees.
		controller.configurationChange(land);
		assertEquals(90, BitmapMesh.rot, 0);
	}

	@Test
	public void stopSoundStartChangesNothingWhileIdleAndPausesWhilePlaying() throws Exception {
		SoundService service = device.service();
		Intent shutoff = new Intent(PillowDevice.context(), SoundService.class).putExtra("stop_sound", true);
		service.onStartCommand(new Intent().putExtra("snd", 1), 0, 1);
		service.onStartCommand(shutoff, 0, 2);
		// A shutoff start while the sound is only loaded leaves it PREPARED and shows no toast.
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player(service)).getState());
		assertNull(ShadowToast.getLatestToast());

		// Play goes through the binder interface, the same way the screen calls it.
		PillowInterface.Stub.asInterface(service.onBind(null)).play();
		assertEquals("Birds and stream", PillowDevice.notificationText());
		service.onStartCommand(shutoff, 0, 3);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player(service)).getState());
		assertNull(PillowDevice.notificationText());
		assertEquals("Pillow auto shutoff", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anotherSoundOrAStoppedOneIsLoadedAgainWhileThePlayingOneIsKept() throws Exception {
		SoundService service = device.service();
		PillowInterface sound = PillowInterface.Stub.asInterface(service.onBind(null));
		service.onStartCommand(new Intent().putExtra("snd", 0), 0, 1);
		service.onStartCommand(new Intent().putExtra("snd", 4), 0, 2);
		// Loading index 0 and then index 4 replaces the data source, so the player holds the sound
		// at index 4.
		assertTrue(holds(player(service), R.raw.waterfall1));

		sound.play();
		// Asking again for the sound that is already playing keeps it playing rather than
		// reloading it.
		service.onStartCommand(new Intent().putExtra("snd", 4), 0, 3);
		assertTrue(player(service).isPlaying());
		sound.stop();
		// After Stop, changeSound with the same index loads that sound again, and the test expects
		// it to be playing.
		sound.changeSound(4, true);
		assertTrue(player(service).isPlaying());
	}
}
