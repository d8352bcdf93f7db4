// Stand-in for the Siemens phone's game API (com.siemens.mp.game): the phone's vibrator. The
// emulator has none, so this does nothing.
package com.siemens.mp.game;

public class Vibrator {
	public static void triggerVibrator(int _milliseconds) {
	}
}
