// Stand-in for the Siemens phone's game API (com.siemens.mp.game): a tune for the phone's sound
// chip. It keeps its notes; playing only marks it as the tune that plays, the emulator is silent.
package com.siemens.mp.game;

public class Melody {
	static Melody playing;
	final int bpm;
	final int[] notes;

	Melody(int _bpm, int[] _notes) {
		bpm = _bpm;
		notes = _notes;
	}

	public void play() {
		playing = this;
	}

	public static void stop() {
		playing = null;
	}
}
