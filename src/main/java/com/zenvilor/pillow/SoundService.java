package com.zenvilor.pillow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileDescriptor;

public class SoundService extends Service {
	
	private MediaPlayer mp = new MediaPlayer();
	Notification notification;
	private NotificationManager mNM;
	private int current_sound = 0;
	private int playing_sound = -1;
	private int[] sndFiles;
	private String[] sndNames;
    private SharedPreferences settings;
	
    @Override
    public void onCreate() {

    	sndFiles = new int[5];
    	
    	
    	sndFiles[0] = R.raw.park_train;

    	sndFiles[1] = R.raw.birds_stream;
    	sndFiles[2] = R.raw.wind_trees;
    	sndFiles[3] = R.raw.lapping_waves;
    	sndFiles[4] = R.raw.waterfall1;

    	sndNames=getResources().getStringArray(R.array.sounds);
    	
    	mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	super.onCreate();
    }
    
	@Override
	public void onStart(Intent intent, int startId){
		handleStart(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		handleStart(intent);
		
	    // START_STICKY asks the system to recreate the service after it is killed, which
	    // redelivers a null intent that handleStart ignores.
	    return START_STICKY;
	}
    
    public void handleStart(Intent intent){
    	
		if(intent!=null){
			if(intent.hasExtra("stop_sound")){
				if(mp.isPlaying()){
					// playing_sound is 1 while playing, 0 when paused and -1 when stopped or not
					// yet started.
					playing_sound = 0;
					mp.pause();
					// The raw resource id of the current sound doubles as the notification id, so
					// cancel must use the same index that showNotification used.
					mNM.cancel(sndFiles[current_sound]);
					Toast.makeText(
							SoundService.this, "Pillow auto shutoff", Toast.LENGTH_LONG).show();
				}
			} else if(intent.hasExtra("updateNM")) {
				if(mp.isPlaying())
					showNotification(intent.getBooleanExtra("updateNM", false));
			} else {
				int sound = intent.getIntExtra("snd", -1);
				// A sound that is playing or paused is kept unless another one is asked for.
				if(playing_sound != -1 && (sound < 0 || sound == current_sound))
					return;
				// The player must be reset, and its notification cancelled, before a new data
				// source can be set.
				mNM.cancel(sndFiles[current_sound]);
				mp.reset();
				playing_sound = -1;
				if(sound>-1)
					current_sound = sound;
				
				// With no "snd" extra the previously selected sound is loaded; an index outside
				// 0-4 throws here.
				AssetFileDescriptor file = getResources().openRawResourceFd( sndFiles[current_sound] );
				FileDescriptor fd = file.getFileDescriptor();
				try {
					// Loads only the resource's slice of the packaged file, using the descriptor's
					// offset and length.
					mp.setDataSource(fd, file.getStartOffset(), file.getLength());
					file.close();
					mp.prepare();
				} catch (Exception e) {
					Log.e("SoundService", "Error! " + Log.getStackTraceString(e));
				}
			}
		}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		mp.stop();
		mp.release();
		// Removes the ongoing notification, which cannot be cleared by the user.
		mNM.cancel(sndFiles[current_sound]);
	}

	@Override
	public IBinder onBind(Intent intent) {
	    return mBinder;
	}	

	private final PillowInterface.Stub mBinder = new PillowInterface.Stub() {
		public void pause() {
			playing_sound = 0;
			mp.pause();
			mNM.cancel(SoundService.this.sndFiles[current_sound]);
		}
		public void stop() {
			playing_sound = -1;
			mp.stop();
			mNM.cancel(SoundService.this.sndFiles[current_sound]);
		}
		public void changeSound(int sound, boolean play) {
			// Reselecting the current sound while it plays or is paused keeps the player and its
			// position, so play only resumes; a stopped player is loaded again.
			if(current_sound != sound || playing_sound == -1){
	    		mNM.cancel(sndFiles[current_sound]);
				current_sound = sound;				
				// The player must be stopped and reset before a new data source can be set.
				mp.stop();
				mp.reset();
				playing_sound = -1;
				
				AssetFileDescriptor file = getResources().openRawResourceFd( sndFiles[current_sound] );
				FileDescriptor fd = file.getFileDescriptor();
				try {
					mp.setDataSource(fd, file.getStartOffset(), file.getLength());
					file.close();
					mp.prepare();
				} catch (Exception e) {
					Log.e("SoundService", "Error! " + Log.getStackTraceString(e));
				}
			}
			if (play)
				play();
			
		}
		public void play() {
			// Looping keeps the sound playing until paused, stopped or shut off by the alarm.
			mp.setLooping(true);
			mp.start();
			playing_sound = 1;
			showNotification(false);
		}
		public boolean isPlaying() {
			return mp.isPlaying();
		}
	};
	
	private void showNotification(boolean force) {
		// Set the icon, scrolling text and timestamp
		final CharSequence text = sndNames[current_sound];
		
		Notification notification = new Notification(R.drawable.ic_snooze, text,
		        System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		        new Intent(this, BitmapMesh.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		
		// test to see if we have the alarm enabled
		String str = "";
        settings = PreferenceManager.getDefaultSharedPreferences(SoundService.this);
        // The shutoff time is shown when the alarm preference is on, or when the caller forces it.
        if(settings.getBoolean("alarm_onoff", false) || force)
        	str = " (Shutoff at "+timeFormat.simpleTime(settings.getInt("my_preference", 0))+")";
		
		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, getString(R.string.pillow_str),
		        text+str, contentIntent);
		
		// flag make sure users know it is looping
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Ongoing and no-clear keep the notification up for as long as the sound loops.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Send the notification.
		mNM.notify(sndFiles[current_sound], notification);
	}
}
