/*
 * Stand-in for the panel platform: the sound channels by name.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.sound;

public interface SoundChannelFactory {

	public SoundChannel getChannelInstance(String name);
}
