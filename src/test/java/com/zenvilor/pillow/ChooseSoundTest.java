/*
 * Tests the sound chooser as it is reached from the pillow screen, with PillowDevice playing the
 * phone. The Choose menu item starts ChooseSound, the chooser is built from that start intent, and
 * its result is handed back to the screen before the service's pending starts run. The tests cover
 * which row is marked, a pick that plays and saves a sound, Back leaving everything as it was, and
 * a result that arrives before the screen has bound the service.
 */
package com.zenvilor.pillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseSoundTest {

	private static final int CHOOSE_ID = 5;

	private final PillowDevice device = new PillowDevice();

	/** Picks Choose on the pillow screen and opens the chooser it asks for. */
	private ActivityController<ChooseSound> choose(BitmapMesh pillow) {
		device.pick(pillow, CHOOSE_ID);
		// Building from the intent the screen started gives the chooser the current_sound extra
		// the screen put there.
		return Robolectric.buildActivity(ChooseSound.class, shadowOf(pillow).peekNextStartedActivity()).setup();
	}

	/** Closes the chooser and hands its result back to the pillow screen. */
	private void returnResult(ChooseSound chooser, BitmapMesh pillow) {
		// receiveResult matches the result to the screen's request by this intent, and deliver
		// then runs any service start the screen sends in reply.
		ShadowActivity.IntentForResult request = shadowOf(pillow).getNextStartedActivityForResult();
		shadowOf(pillow).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		device.deliver();
	}

	/** The index of the row marked as playing, or -1; checks each row's name on the way. */
	private static int markedRow(ChooseSound chooser) {
		ListView list = chooser.getListView();
		String[] names = chooser.getResources().getStringArray(R.array.sounds);
		assertEquals(5, list.getAdapter().getCount());
		int marked = -1;
		for (int i = 0; i < names.length; i++) {
			// A null convertView makes every row freshly inflated, so each row shows only its own
			// position's state.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.toptext)).getText().toString());
			if (row.findViewById(R.id.icon).getVisibility() == View.VISIBLE)
				marked = i;
		}
		return marked;
	}

	@Test
	public void choosingTheFourthSoundPlaysLappingWavesAndSavesIt() {
		ActivityController<BitmapMesh> pillow = device.launch();
		device.pick(pillow.get(), PillowScreenTest.PLAY_ID);
		ChooseSound chooser = choose(pillow.get()).get();
		// With no saved sound, the sound playing after Play is index 0, and its row is the marked
		// one.
		assertEquals(0, markedRow(chooser));

		shadowOf(chooser.getListView()).performItemClick(3);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		returnResult(chooser, pillow.get());

		assertEquals("Lapping waves", PillowDevice.notificationText());
		assertEquals("Lapping waves", ShadowToast.getTextOfLatestToast());
		// The choice reaches current_sound only once the screen stops, so the preference is read
		// after pause and stop.
		pillow.pause().stop();
		assertEquals(3, PillowScreenTest.prefs().getInt("current_sound", 0));
	}

	@Test
	public void withNothingPlayingNoRowIsMarkedAndBackChangesNothing() {
		PillowScreenTest.prefs().edit().putInt("current_sound", 2).commit();
		ActivityController<BitmapMesh> pillow = device.launch();
		ChooseSound chooser = choose(pillow.get()).get();
		// The saved index 2 marks nothing, because the mark follows the playing sound and nothing
		// plays yet.
		assertEquals(-1, markedRow(chooser));

		chooser.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		returnResult(chooser, pillow.get());
		assertNull(PillowDevice.notificationText());
		pillow.pause().stop();
		assertEquals(2, PillowScreenTest.prefs().getInt("current_sound", 0));
	}

	@Test
	public void aChoiceReturningBeforeTheBindLoadsThatSound() throws Exception {
		device.service();
		BitmapMesh pillow = Robolectric.buildActivity(BitmapMesh.class).create().start().get();
		// This is called before deliver idles the main looper, so the bind has not connected yet;
		// the chosen sound still ends up loaded in the service's player.
		pillow.onActivityResult(211, Activity.RESULT_OK, new Intent().putExtra("newSound", 3));
		device.deliver();
		assertTrue(PillowScreenTest.holds(PillowScreenTest.player(device.service()), R.raw.lapping_waves));
	}
}
