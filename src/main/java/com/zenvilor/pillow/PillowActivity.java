/*
 * Base activity that plays a chosen background sound through SoundService and offers a menu to
 * play, pause, choose a sound, open settings or quit. onCreate starts the service with the saved
 * sound index and binds to it; the connection callback fills mpInterface, which each menu action
 * checks for null before calling the service. current_sound is sent to ChooseSound, replaced from
 * its result and saved to preferences in onStop. playing_sound follows the service state whenever
 * the menu is prepared and decides whether Play or Stop is shown.
 */
package com.zenvilor.pillow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class PillowActivity extends Activity {

	private static final int STOP_ID = 3;
	private static final int PLAY_ID = 2;
	private static final int CHOOSE_ID = 5;
	private static final int BACK_ID = 1;
	private static final int SETTINGS_ID = 4;

	SharedPreferences settings;
	int orientation;
	private boolean playing_sound = false;
	/** Sound ints */
	private int current_sound = 0;
	/** MediaPlayer Interface */
	PillowInterface mpInterface = null;
	/** Sounds String array */
	private String[] sndNames;

	/**
	 * Build.VERSION.SDK is a string, so it is parsed; level 8 is Android 2.2.
	 */
	boolean version2_2 = Integer.parseInt(Build.VERSION.SDK) >= 8;

	/**
	 * Binding completes asynchronously, so mpInterface is still null right after bindService
	 * returns.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mpInterface = PillowInterface.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mpInterface = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The default of 0 selects the first entry of the sounds array.
		current_sound = settings.getInt("current_sound", 0);
		sndNames = getResources().getStringArray(R.array.sounds);
		Intent intent = new Intent(this, SoundService.class);
		// Starting the service before binding keeps it running after unbind until stopService.
		startService(intent.putExtra("snd", current_sound));
		bindService(new Intent(this, SoundService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	View.OnClickListener mBackListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, BACK_ID, 0, R.string.back).setShortcut('0', 'b').setIcon(R.drawable.ic_back);
		menu.add(0, PLAY_ID, 0, R.string.play).setShortcut('1', 'c').setIcon(R.drawable.ic_play);
		menu.add(0, STOP_ID, 0, R.string.stop_play).setShortcut('2', 'd').setIcon(R.drawable.ic_stop);
		menu.add(0, SETTINGS_ID, 0, R.string.settings).setShortcut('3', 'f').setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, CHOOSE_ID, 0, R.string.choose).setShortcut('4', 'e').setIcon(R.drawable.ic_choose);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// When the service is not connected or the call fails, playing_sound keeps its last local
		// value.
		if (mpInterface != null) {
			try {
				playing_sound = mpInterface.isPlaying();
			} catch (RemoteException e) {
				Log.e("PillowActivity", e.getMessage());
			}
		}
		if (playing_sound) {
			menu.findItem(PLAY_ID).setVisible(false);
			menu.findItem(STOP_ID).setVisible(true);
		} else {
			menu.findItem(PLAY_ID).setVisible(true);
			menu.findItem(STOP_ID).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case BACK_ID:
			// Unbinding and then stopping leaves the service neither bound nor started, so it can
			// be destroyed.
			unbindService(mConnection);
			stopService(new Intent(this, SoundService.class));
			finish();
			return true;
		case PLAY_ID:
			playing_sound = true;
			Toast.makeText(this, getSoundStr(current_sound), Toast.LENGTH_SHORT).show();
			if (settings.getBoolean("alarm_onoff", false)) {
				timeFormat.initAlarm(settings.getInt("my_preference", 0), this, false);
			}
			// Because binding is asynchronous, on this path mpInterface is still null at the check
			// below, so play() is not called in this pass.
			if (mpInterface == null) {
				startService(new Intent(this, SoundService.class).putExtra("snd", current_sound));
				bindService(new Intent(this, SoundService.class), mConnection, Context.BIND_AUTO_CREATE);
			}
			if (mpInterface != null) {
				try {
					mpInterface.play();
				} catch (RemoteException e) {
					Log.e("PillowActivity", e.getMessage());
				}
			}
			return true;
		case STOP_ID:
			playing_sound = false;
			if (mpInterface != null) {
				try {

					mpInterface.pause();
				} catch (RemoteException e) {
					Log.e("PillowActivity", e.getMessage());
				}
			}
			return true;
		case SETTINGS_ID:
			settings();
			return true;
		case CHOOSE_ID:
			chooseSound();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Used when ChooseSound returns; it also marks the sound as playing and re-arms the alarm if
	 * it is switched on.
	 */
	private void changeSound(int snd) {
		current_sound = snd;
		try {
			// A choice that comes back before the bind completes starts the service with it, so
			// the service loads it for the next play.
			if (mpInterface != null)
				mpInterface.changeSound(snd, true);
			else
				startService(new Intent(this, SoundService.class).putExtra("snd", snd));
		} catch (RemoteException e) {
			Log.e("PillowActivity", e.getMessage());
		}
		playing_sound = true;
		if (settings.getBoolean("alarm_onoff", false)) {
			timeFormat.initAlarm(settings.getInt("my_preference", 0), this, false);
		}
		Toast.makeText(this, getSoundStr(current_sound), Toast.LENGTH_SHORT).show();
	}

	private void chooseSound() {
		int tmp = -1;
		// Sends -1 instead of the index when nothing is playing.
		if (playing_sound) {
			tmp = current_sound;
		}
		Intent i = new Intent(this, ChooseSound.class).putExtra("com.zenvilor.pillow.current_sound", tmp);
		// Request code 211 is the one onActivityResult matches.
		startActivityForResult(i, 211);

	}

	public String getSoundStr(int snd) {
		// snd must be a valid index into the sounds array, or this throws
		// ArrayIndexOutOfBoundsException.
		return sndNames[snd];
	}

	private void settings() {
		Intent i = new Intent(this, AdvancedPreferences.class);
		startActivity(i);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 211:
			if (resultCode == RESULT_OK) {
				// A result with no "newSound" extra falls back to sound 0.
				int soundIndex = data.getIntExtra("newSound", 0);
				changeSound(soundIndex);
			}
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("current_sound", current_sound);
		// commit writes synchronously, so the next onCreate reads this sound.
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
