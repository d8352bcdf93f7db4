// Stand-in for the Siemens phone's game API (com.siemens.mp.game): the phone's tone generator.
// The emulator plays nothing.
package com.siemens.mp.game;

public class Sound {
	public static void playTone(int _frequency, int _milliseconds) {
	}
}
