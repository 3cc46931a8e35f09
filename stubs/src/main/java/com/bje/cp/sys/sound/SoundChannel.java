/*
 * Stand-in for the panel platform: one sound channel of the mixer.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.sound;

public interface SoundChannel {

	public static interface SoundPlayerCallback {
		public void playingStopped();
	}

	public boolean isPlaying();

	public boolean isActive();

	public void stopPlaying();

	/** playTime above 0: total play time in ms; below 0: repeats; 0: plays on until stopped */
	public void playSoundFile(String wav, int playTime, SoundPlayerCallback callback);
}
