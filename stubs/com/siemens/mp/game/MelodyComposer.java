// Stand-in for the Siemens phone's game API (com.siemens.mp.game): builds a Melody from notes.
package com.siemens.mp.game;

public class MelodyComposer {
	private int bpm;
	private int[] notes = new int[0];

	public void setBPM(int _bpm) {
		bpm = _bpm;
	}

	/** Keeps the note and its length, in pairs. */
	public void appendNote(int _note, int _length) {
		int[] more = new int[notes.length + 2];
		System.arraycopy(notes, 0, more, 0, notes.length);
		more[notes.length] = _note;
		more[notes.length + 1] = _length;
		notes = more;
	}

	public Melody getMelody() {
		return new Melody(bpm, notes);
	}

	public void resetMelody() {
		notes = new int[0];
	}
}
