/*
 * Drives the running GameMidlet through `Phone`, one test per job, by pressing device buttons,
 * running commands, and reading or setting the game's private fields by name. Each test starts a
 * fresh phone with an empty memory record store. Tests that check saving start a second phone on
 * the first one's `records`, after `exit` or `pauseApp`, so the MIDlet loads what the first one
 * wrote. Waits poll a condition because the intro, menu, score and game screens each run on their
 * own thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of shared/JOBS.md, played with the phone's keys and commands. */
public class GameTest extends PhoneTestBase {
	/**
	 * Returns the RGB of one pixel without its alpha byte, so black compares as 0 and white as
	 * 0xffffff.
	 */
	static int pixel(Image _image, int _x, int _y) {
		int[] rgb = new int[1];
		// A copy, since the emulator keeps the pixels of a mutable image as first read.
		Image.createImage(_image).getRGB(rgb, 0, 1, _x, _y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * Reads the label of the menu item at that index from the canvas's `commands` array; index 0
	 * is Play or Start, 3 to 5 are the music, sound and light toggles, and 7 is Exit.
	 */
	String label(int _item) {
		return ((Command[]) Phone.get(canvas(), "commands"))[_item].getLabel();
	}

	@Test
	public void startShowsTheIntroOnTheCheckedScreen() throws Exception {
		phone = Phone.start();
		Phone.waitFor("the intro", () -> Phone.get(canvas(), "introThread") != null);
		assertSame(canvas(), phone.current());
		assertEquals(101, Phone.call(canvas(), "getWidth"));
		assertEquals(80, Phone.call(canvas(), "getHeight"));
		assertEquals("Play", label(0));
		assertEquals("Exit", label(7));
		assertNotNull(Phone.get(phone.midlet.getClass(), "cachedBlob"));
		// A first start already writes the saved record, so the store holds exactly one.
		assertEquals(1, phone.records.openRecordStore("DataHS2002", false).getNumRecords());
	}

	@Test
	public void introShowsThePicturesInTurnAndAKeySkipsToTheMenu() throws Exception {
		phone = Phone.start();
		// An `introIndex` of 1 means the intro has moved on to its second picture.
		Phone.waitFor("the second picture", () -> number("introIndex") == 1);
		assertNotNull(Phone.get(canvas(), "introImage"));
		// Any key ends the intro: its thread is cleared and the menu thread starts.
		phone.press("1");
		Phone.waitFor("the menu", () -> Phone.get(canvas(), "menuThread") != null);
		assertNull(Phone.get(canvas(), "introThread"));
	}

	@Test
	public void menuStepsBothWaysAndRunsTheSelectedItem() throws Exception {
		phone = Phone.start();
		phone.press("0");
		Phone.waitFor("the menu", () -> Phone.get(canvas(), "menuThread") != null);
		Object[] tunes = (Object[]) Phone.get(canvas(), "melodyTable");
		assertSame(tunes[0], Phone.get(canvas(), "currentMelody"));
		assertEquals("Play", Phone.get(canvas(), "selectedLabel"));
		// Keys 6, RIGHT and 8 step forward, and 4, LEFT and 2 step back, wrapping at the ends.
		// From Play the selection goes to 1 (High scores), then 2, 1, 0 and back to 7 (Exit), then
		// 0, 1 and 2 (Help).
		phone.press("6");
		assertEquals("High scores", Phone.get(canvas(), "selectedLabel"));
		phone.press("RIGHT");
		phone.press("4");
		phone.press("LEFT");
		phone.press("2");
		assertEquals("Exit", Phone.get(canvas(), "selectedLabel"));
		phone.press("8");
		phone.press("6");
		phone.press("6");
		assertEquals("Help", Phone.get(canvas(), "selectedLabel"));
		phone.press("SELECT");
		assertSame(Phone.get(phone.midlet, "helpForm"), phone.current());
	}

	@Test
	public void optionsSwitchTheirEffectAndComeBackAtTheNextStart() throws Exception {
		phone = Phone.start();
		phone.menu("musicOffCommand");
		assertEquals(false, Phone.get(phone.midlet, "musicOn"));
		// `playing` is static on the melody class, so null means no tune at all is marked as
		// playing.
		assertNull(Phone.get(Phone.get(canvas(), "currentMelody").getClass(), "playing"));
		assertEquals("Music on", label(3));
		phone.menu("soundOffCommand");
		phone.menu("lightOffCommand");
		assertEquals("Light on", label(5));
		phone.menu("soundOnCommand");
		// `pauseApp` is what writes the options, so they are saved before the restart. Sound ends
		// on because it was switched off and then on again.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		phone.exit();

		phone = Phone.start("device/device.xml", phone.records);
		assertEquals(false, Phone.get(phone.midlet, "musicOn"));
		assertEquals(true, Phone.get(phone.midlet, "soundOn"));
		assertEquals(false, Phone.get(phone.midlet, "lightOn"));
		assertEquals("Music on", label(3));
		assertEquals("Sound off", label(4));
		assertEquals("Light on", label(5));
	}

	@Test
	public void helpAndAboutShowTheirFormsAndOkReturnsToTheMenu() throws Exception {
		phone = Phone.start();
		phone.menu("helpCommand");
		assertSame(Phone.get(phone.midlet, "helpForm"), phone.current());
		phone.command("backToMenuCommand");
		// Both conditions are needed: the menu thread can already exist while the help form is
		// still the current screen.
		Phone.waitFor("the menu", () -> Phone.get(canvas(), "menuThread") != null && phone.current() == canvas());
		phone.menu("aboutCommand");
		Form about = (Form) phone.current();
		assertSame(Phone.get(phone.midlet, "aboutForm"), about);
		// The about form's last item holds the version text.
		assertEquals("1.0.0", ((StringItem) about.get(about.size() - 1)).getText());
		phone.command("backToMenuCommand");
		Phone.waitFor("the menu", () -> Phone.get(canvas(), "menuThread") != null && phone.current() == canvas());
	}

	@Test
	public void playShowsTheLevelTextThenWalksToTheGoalAndLevel2() throws Exception {
		phone = Phone.start();
		phone.menu("playCommand");
		Phone.waitFor("the level text", () -> number("screenState") == 2);
		assertEquals(1, number("levelIndex"));
		// The panel's text area at (19, 11): its first letter black on white.
		Image screen = (Image) Phone.get(canvas(), "gameBuffer");
		// Polls because the panel is drawn on the game thread. The text counts as drawn once a
		// black letter pixel and a white pixel far inside the panel are both present.
		Phone.waitFor("the text drawn", () -> pixel(screen, 19, 11) == 0 && pixel(screen, 89, 51) == 0xffffff);
		phone.press("5");
		// Key 5 dismisses the level text, and `screenState` 0 is the running game.
		assertEquals(0, number("screenState"));
		int x = number("playerX");
		phone.hold("6");
		Phone.waitFor("a step right", () -> number("playerX") > x + 20);
		Phone.waitFor("level 2", () -> number("levelIndex") == 2);
		phone.release("6");
		// Finishing a level is worth at least 500 points, and the next level's text shows again
		// (`screenState` 2).
		assertTrue(number("score") >= 500);
		assertEquals(2, number("screenState"));
	}

	@Test
	public void areaReachedAndLevelsUnlockedInPairsAreSavedForTheLevelChoice() throws Exception {
		phone = Phone.start();
		playLevel(2);
		// The array is read once and checked after each level, so the same array is updated in
		// place. Reaching level 2 sets `flags[1]`, and reaching level 3 sets `flags[2]`.
		byte[] flags = (byte[]) Phone.get(phone.midlet, "levelFlags");
		assertEquals(1, flags[1]);
		assertEquals(0, flags[2]);
		playLevel(3);
		assertEquals(1, flags[2]);
		// The `area` setting stays unset until level 4 is reached, then reads "4", while
		// `flags[3]` stays 0.
		assertNull(Phone.call(phone.midlet, "getSetting", "area"));
		playLevel(4);
		assertEquals(0, flags[3]);
		assertEquals("4", Phone.call(phone.midlet, "getSetting", "area"));
		phone.exit();

		phone = Phone.start("device/device.xml", phone.records);
		phone.menu("playCommand");
		Phone.waitFor("the level choice", () -> Boolean.TRUE.equals(Phone.get(canvas(), "levelSelectMode")) && Phone.get(canvas(), "gameThread") != null);
		// On the level choice, 3 leaves the choice open, while 2 starts at the saved area, level
		// 4.
		phone.press("3");
		assertEquals(true, Phone.get(canvas(), "levelSelectMode"));
		phone.press("2");
		Phone.waitFor("level 4", () -> number("levelIndex") == 4);
	}

	@Test
	public void gameEndPutsTheNamedScoreIntoTheSavedTable() throws Exception {
		phone = Phone.start();
		playLevel(9);
		int before = number("score");
		// The secret code finishes level 9, the last, which ends the game.
		phone.press("POUND", "5", "8", "5", "ASTERISK", "POUND");
		Phone.waitFor("the game complete picture", () -> Boolean.TRUE.equals(Phone.get(canvas(), "gameEnded")));
		int score = number("score");
		// The ending adds 9 levels times 500 plus a 10000 bonus. For example, a score of 4000
		// before becomes 4000 + 4500 + 10000 = 18500.
		assertEquals(before + 9 * 500 + 10000, score);
		phone.press("0");
		Phone.waitFor("the name box", () -> phone.current() instanceof TextBox);
		((TextBox) phone.current()).setString("Ann 2");
		phone.command("okCommand");
		Phone.waitFor("the high scores", () -> Phone.get(canvas(), "scoresThread") != null);
		// The space is dropped from "Ann 2", and the new score heads both the table and
		// `bestScore`.
		assertEquals("Ann2", ((String[]) Phone.get(phone.midlet, "scoreNames"))[0]);
		assertEquals(score, ((int[]) Phone.get(phone.midlet, "scoreValues"))[0]);
		assertEquals(score, Phone.get(phone.midlet, "bestScore"));
		assertEquals("Play", label(0));
		phone.exit();

		phone = Phone.start("device/device.xml", phone.records);
		assertEquals(1, Phone.get(phone.midlet, "scoreCount"));
		assertEquals("Ann2", ((String[]) Phone.get(phone.midlet, "scoreNames"))[0]);
	}

	@Test
	public void highScoresListTheTableOrSayThereIsNoneAndAnyKeyReturns() throws Exception {
		phone = Phone.start();
		phone.menu("highScoresCommand");
		Phone.waitFor("the high scores", () -> Phone.get(canvas(), "scoresThread") != null);
		String[] lines = (String[]) Phone.get(canvas(), "scoreLines");
		assertEquals("NO SCORES", lines[1]);
		assertEquals("YET", lines[2]);
		phone.press("7");
		Phone.waitFor("the menu", () -> Phone.get(canvas(), "menuThread") != null);

		Phone.call(phone.midlet, "insertScore", 300, "Bob");
		Phone.call(phone.midlet, "insertScore", 700, "Maximilian1234");
		phone.menu("highScoresCommand");
		Phone.waitFor("the high scores", () -> Phone.get(canvas(), "scoresThread") != null);
		lines = (String[]) Phone.get(canvas(), "scoreLines");
		assertArrayEquals(new String[] {"TOP 2", "1", "Maximilian..", "700", "2", "Bob", "300"},
				java.util.Arrays.copyOfRange(lines, 1, 8));
	}

	@Test
	public void cheatCodesGiveImmunityAndFinishTheLevel() throws Exception {
		phone = Phone.start();
		phone.play();
		// This code turns on immunity: 99 points of damage leave health at 100. The other code (5
		// 8 5) still finishes levels.
		phone.press("POUND", "4", "6", "3", "ASTERISK", "POUND");
		assertEquals(true, Phone.get(canvas(), "cheatOn"));
		Phone.call(canvas(), "takeDamage", 99);
		assertEquals(100, number("health"));
		playLevel(2);
		assertEquals(2, number("levelIndex"));
	}

	@Test
	public void pauseSavesAndResumesToTheMenuWhereStartResumesAndExitEnds() throws Exception {
		phone = Phone.start();
		phone.menu("soundOffCommand");
		phone.play();
		phone.hold("6");
		Thread.sleep(500);
		phone.release("6");
		Thread.sleep(600);
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		// With only sound switched off, the digits saved after `cfg=` read 101.
		assertEquals("101", Phone.get(phone.midlet, "settings").toString().replaceAll(".*cfg=(\\d+).*", "$1"));
		int x = number("playerX");
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		Phone.waitFor("the menu", () -> Phone.get(canvas(), "menuThread") != null);
		// After a pause, the menu offers Start in place of Play, and 5 resumes at the saved player
		// position.
		assertEquals("Start", label(0));
		phone.press("5");
		Phone.waitFor("the game", () -> Phone.get(canvas(), "gameThread") != null);
		assertEquals(x, number("playerX"));
		// END in the game returns to the menu, and END in the menu ends the MIDlet, which clears
		// its context.
		phone.press("END");
		Phone.waitFor("the menu", () -> Phone.get(canvas(), "menuThread") != null);
		phone.press("END");
		Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
	}

	@Test
	public void savedRecordIsOneRecordKeptAcrossStarts() throws Exception {
		phone = Phone.start();
		playLevel(2);
		phone.exit();
		RecordStore store = phone.records.openRecordStore("DataHS2002", false);
		assertEquals(1, store.getNumRecords());
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		long started = (Long) Phone.get(phone.midlet, "startTime");
		phone = Phone.start("device/device.xml", phone.records);
		assertEquals(1, ((byte[]) Phone.get(phone.midlet, "levelFlags"))[1]);
		// Kept in whole seconds.
		assertEquals(started / 1000 * 1000, Phone.get(phone.midlet, "startTime"));
		assertArrayEquals(record, phone.records.openRecordStore("DataHS2002", false).enumerateRecords(null, null, false).nextRecord());
	}
}
