// Stand-in for the Siemens phone's game API (com.siemens.mp.game): the phone's backlight. The
// emulator has none, so this only remembers the state.
package com.siemens.mp.game;

public class Light {
	static boolean on;

	public static void setLightOn() {
		on = true;
	}

	public static void setLightOff() {
		on = false;
	}
}
