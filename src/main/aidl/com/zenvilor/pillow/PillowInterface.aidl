package com.zenvilor.pillow;

/** Calls that PillowActivity makes on the bound SoundService. */
interface PillowInterface {
	void play();
	void pause();
	void stop();
	void changeSound(int sound, boolean play);
	boolean isPlaying();
}
