/*
 * Checks the rules the game's jobs rest on by calling the game's own methods and reading or
 * setting its fields through `Phone`. These cover start-up errors, the score table, the name box,
 * the saved record, localized strings and resource lookup. The level tests reach a level with the
 * secret code, then pause the game loop through `placePlayer`, move the player or an enemy, and
 * watch fields change as the loop runs again. Tiles are 8 pixels square, so a player x of column *
 * 8 - 6 stands on that column.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.util.MemoryRecordStoreManager;

/** The rules that the jobs rest on, through the running GameMidlet. */
public class RulesTest extends PhoneTestBase {
	/**
	 * The level's tiles as one byte array, row by row, each row `tileStride` bytes wide.
	 */
	byte[] tiles() {
		return (byte[]) Phone.get(canvas(), "levelTiles");
	}

	int tile(int _column, int _row) {
		// Cell (11, 9) of a map with stride s is byte 11 + 9 * s.
		return tiles()[_column + _row * number("tileStride")];
	}

	/** Puts the player, feet at y, while the game loop waits, and lets it go on. */
	void placePlayer(int _x, int _y, int _velY) throws Exception {
		// `screenState` 1 holds the loop, and the sleep lets a frame that is under way finish
		// before the fields are set. Otherwise that frame could overwrite them; setting 0 last
		// resumes the loop.
		Phone.set(canvas(), "screenState", 1);
		Thread.sleep(300);
		Phone.set(canvas(), "playerX", _x);
		Phone.set(canvas(), "playerY", _y);
		Phone.set(canvas(), "velX", 0);
		Phone.set(canvas(), "velY", _velY);
		Phone.set(canvas(), "screenState", 0);
	}

	String formText(Form _form) {
		// Error and info forms carry their message in their first item.
		return ((StringItem) _form.get(0)).getText();
	}

	@Test
	public void startRefusesAScreenOfAnotherSizeOrAStoreThatCannotBeWritten() throws Exception {
		// The default emulator device has another screen size, so start-up shows an error form and
		// never starts the intro.
		phone = Phone.start("org/microemu/device/default/device.xml", new MemoryRecordStoreManager());
		Phone.waitFor("the error form", () -> phone.current() instanceof Form);
		Form form = (Form) phone.current();
		assertEquals("Error", form.getTitle());
		assertEquals("The title picture does not fit this screen. Please exit the game.", formText(form));
		assertNull(Phone.get(canvas(), "introThread"));
		phone.exit();

		// A store that cannot be opened also ends start-up on an error form.
		phone = Phone.start("device/device.xml", new MemoryRecordStoreManager() {
			public RecordStore openRecordStore(String _name, boolean _create) throws RecordStoreNotFoundException {
				throw new RecordStoreNotFoundException("read-only");
			}
		});
		Phone.waitFor("the error form", () -> phone.current() instanceof Form);
		assertEquals("The game could not be saved.", formText((Form) phone.current()));
	}

	@Test
	public void scoreTableKeepsTheBestFiveInOrderWithNewScoresBelowEqualOnes() throws Exception {
		phone = Phone.start();
		// After five inserts the table is 90 B, 70 C, 70 D, 50 A, 30 E. An equal score goes below
		// the existing ones, so D follows C.
		Object[][] inserts = {{50, "A"}, {90, "B"}, {70, "C"}, {70, "D"}, {30, "E"}};
		for (Object[] insert : inserts)
			assertEquals(true, Phone.call(phone.midlet, "insertScore", insert));
		// A full table refuses 30, since it would land below the equal E in sixth place. 60 lands
		// between D and A and pushes E out.
		assertEquals(false, Phone.call(phone.midlet, "insertScore", 30, "F"));
		assertEquals(true, Phone.call(phone.midlet, "insertScore", 60, "G"));
		assertArrayEquals(new int[] {90, 70, 70, 60, 50}, (int[]) Phone.get(phone.midlet, "scoreValues"));
		assertArrayEquals(new String[] {"B", "C", "D", "G", "A"}, (String[]) Phone.get(phone.midlet, "scoreNames"));
		assertEquals(5, Phone.get(phone.midlet, "scoreCount"));
	}

	@Test
	public void nameBoxKeepsLettersAndDigitsAndRefusesShortNames() throws Exception {
		phone = Phone.start();
		TextBox nameBox = (TextBox) Phone.get(phone.midlet, "nameBox");
		Object ok = Phone.get(phone.midlet, "okCommand");
		// Only letters and digits are kept: "a-b c!9" becomes "abc9", and `inputResult` 2 marks an
		// accepted name.
		nameBox.setString("a-b c!9");
		Phone.call(phone.midlet, "commandAction", ok, nameBox);
		assertEquals("abc9", Phone.get(phone.midlet, "inputText"));
		assertEquals(2, Phone.get(phone.midlet, "inputResult"));

		Phone.set(phone.midlet, "inputResult", 0);
		// "x!y" keeps only 2 characters, fewer than 3, so `inputResult` stays 0 and an alert is
		// shown. Back then sets 3.
		nameBox.setString("x!y");
		Phone.call(phone.midlet, "commandAction", ok, nameBox);
		assertEquals(0, Phone.get(phone.midlet, "inputResult"));
		Phone.waitFor("the info", () -> phone.current() instanceof Alert);
		assertEquals("The name is too short: 3 letters or digits at least.", ((Alert) phone.current()).getString());
		Phone.call(phone.midlet, "commandAction", Phone.get(phone.midlet, "backCommand"), nameBox);
		assertEquals(3, Phone.get(phone.midlet, "inputResult"));
	}

	@Test
	public void savedRecordOfAnotherUserOrDamagedIsReplacedByAFreshOne() throws Exception {
		phone = Phone.start();
		Phone.call(phone.midlet, "insertScore", 400, "Ann");
		Phone.call(phone.midlet, "saveRecordStore");
		phone.exit();
		phone = Phone.start("device/device.xml", phone.records);
		assertEquals(1, Phone.get(phone.midlet, "scoreCount"));

		// A record saved under another user name is dropped on the next start, which begins with
		// no scores.
		Phone.set(phone.midlet, "userName", "SOMEONE");
		Phone.call(phone.midlet, "saveRecordStore");
		phone.exit();
		phone = Phone.start("device/device.xml", phone.records);
		assertEquals(0, Phone.get(phone.midlet, "scoreCount"));
		phone.exit();

		phone.records.deleteRecordStore("DataHS2002");
		// A short record that does not parse is replaced by one fresh record, longer than the 9
		// bytes written here.
		byte[] damaged = {0, 9, 1, 2, 3, 4, 5, 6, 7};
		phone.records.openRecordStore("DataHS2002", true).addRecord(damaged, 0, damaged.length);
		phone = Phone.start("device/device.xml", phone.records);
		assertEquals(0, Phone.get(phone.midlet, "scoreCount"));
		RecordStore store = phone.records.openRecordStore("DataHS2002", false);
		assertEquals(1, store.getNumRecords());
		assertTrue(store.enumerateRecords(null, null, false).nextRecord().length > damaged.length);
	}

	@Test
	public void stringsComeFromTheLocaleSectionOrElseTheFirstOne() throws Exception {
		String locale = MIDletSystemProperties.getProperty("microedition.locale");
		try {
			// The locale is a process-wide property, so it is restored in `finally` for the other
			// tests.
			MIDletSystemProperties.setProperty("microedition.locale", "de-DE");
			phone = Phone.start();
			assertEquals("Spielen", Phone.call(phone.midlet, "getString", 31));
			assertEquals("Ende", Phone.call(phone.midlet, "getString", 9));
			phone.exit();
			// French has no section, so the first section is used, and string 11 is null in it.
			MIDletSystemProperties.setProperty("microedition.locale", "fr-FR");
			phone = Phone.start();
			assertEquals("Play", Phone.call(phone.midlet, "getString", 31));
			assertEquals("\n3 LEVEL 7", Phone.call(phone.midlet, "getString", 231));
			assertNull(Phone.call(phone.midlet, "getString", 11));
		} finally {
			MIDletSystemProperties.setProperty("microedition.locale", locale);
		}
	}

	@Test
	public void blobLookupGivesTheSameBytesFromTheTableAndFromTheStream() throws Exception {
		phone = Phone.start();
		Class<?> midlet = phone.midlet.getClass();
		for (int round = 0; round < 2; ++round) {
			// Each id must give the same bytes from both lookups. `openResourceStream` sets the
			// static `resourceSize` to the length of the stream it opens.
			for (int id : new int[] {4, 16, 51, 96, 162}) {
				byte[] bytes = (byte[]) Phone.call(midlet, "getResourceBytes", id);
				InputStream stream = (InputStream) Phone.call(midlet, "openResourceStream", id);
				byte[] streamed = new byte[(Integer) Phone.get(midlet, "resourceSize")];
				new DataInputStream(stream).readFully(streamed);
				assertArrayEquals("resource " + id, bytes, streamed);
			}
			// An id with no resource gives null from both.
			assertNull(Phone.call(midlet, "getResourceBytes", 99));
			assertNull(Phone.call(midlet, "openResourceStream", 99));
			// Without the blob in memory, both read the file.
			Phone.call(midlet, "releaseResources");
		}
		assertEquals(160, ((byte[]) Phone.call(midlet, "getResourceBytes", 96)).length);
	}

	@Test
	public void crumbledTilesFallAwayAndAreRestoredOnARetry() throws Exception {
		phone = Phone.start();
		playLevel(2);
		int[] bridge = {tile(10, 9), tile(11, 9), tile(12, 9), tile(13, 9)};
		// Row 9, columns 10 to 13, holds a four-tile bridge of tiles 15, 16, 17 and 15. The player
		// stands on column 11 at x 82.
		assertArrayEquals(new int[] {15, 16, 17, 15}, bridge);
		Phone.set(canvas(), "lives", 2);
		placePlayer(11 * 8 - 6, 73, 0);
		Phone.waitFor("the fall", () -> tile(11, 9) == 0);
		// The crumbled tile drops the player, a life is lost, and the player respawns elsewhere.
		// The bridge is rebuilt on the same level.
		Phone.waitFor("a life lost", () -> number("lives") == 1 && number("playerX") != 11 * 8 - 6);
		assertArrayEquals(bridge, new int[] {tile(10, 9), tile(11, 9), tile(12, 9), tile(13, 9)});
		assertEquals(2, number("levelIndex"));

		placePlayer(11 * 8 - 6, 73, 0);
		// With one life left, the same fall ends the game with 0 lives.
		Phone.waitFor("the game over picture", () -> Boolean.TRUE.equals(Phone.get(canvas(), "gameEnded")));
		assertEquals(0, number("lives"));
	}

	@Test
	public void shotsFlyOnceOneIsPickedUpAndShootersFireTheirOwn() throws Exception {
		phone = Phone.start();
		playLevel(3);
		// Key 5 fires nothing before a shot is picked up; walking right picks up weapon 0, and
		// after that 5 fires.
		phone.press("5");
		assertNull(Phone.get(canvas(), "activeWeapon"));
		phone.hold("6");
		Phone.waitFor("the shot picked up", () -> number("weapon") == 0);
		phone.release("6");
		phone.press("5");
		assertNotNull(Phone.get(canvas(), "activeWeapon"));

		Vector<?> enemies = (Vector<?>) Phone.get(canvas(), "enemies");
		// The first enemy of level 3 is a shooter (`kind` 2). The loop is held while it is turned
		// to face right.
		Object shooter = enemies.elementAt(0);
		assertEquals(2, Phone.get(shooter, "kind"));
		Phone.set(canvas(), "screenState", 1);
		Thread.sleep(300);
		// Facing right, with the player 20 pixels to its right (clear of the goal).
		Phone.set(shooter, "facing", 1);
		Phone.set(shooter, "direction", 1);
		int x = (Integer) Phone.get(shooter, "x");
		placePlayer(x + 20, 73, 0);
		// The shot joins the `enemies` vector as `kind` 5, facing the same way. For x = 100 its
		// tile is (100 + 12 - 5) >> 3 = 13.
		Phone.waitFor("a shot to the right", () -> enemies.size() > 1);
		Object shot = enemies.elementAt(1);
		assertEquals(5, Phone.get(shot, "kind"));
		assertEquals(1, Phone.get(shot, "facing"));
		// It starts at the shooter's right edge less the width of the player's first shot.
		assertEquals((x + 12 - 5) >> 3, Phone.get(shot, "tileX"));
	}

	@Test
	public void switchFillsItsRectangleAndOpensTheWayToTheGoal() throws Exception {
		phone = Phone.start();
		playLevel(4);
		// Column 20, rows 3 to 8, is a wall of tiles 27 or above, and tile 65 at (10, 8) is the
		// switch.
		for (int row = 3; row <= 8; ++row)
			assertTrue(tile(20, row) >= 27);
		assertEquals(65, tile(10, 8));
		placePlayer(10 * 8 - 6, 73, 0);
		// Standing on the switch turns it into tile 66 and empties the wall's column, so walking
		// right reaches level 5.
		Phone.waitFor("the switch", () -> tile(10, 8) == 66);
		for (int row = 3; row <= 8; ++row)
			assertEquals(0, tile(20, row));
		phone.hold("6");
		Phone.waitFor("level 5", () -> number("levelIndex") == 5);
		phone.release("6");
	}

	@Test
	public void enemyStompedFromAboveScoresWhileContactHurtsThePlayer() throws Exception {
		phone = Phone.start();
		playLevel(1);
		Object walker = ((Vector<?>) Phone.get(canvas(), "enemies")).elementAt(0);
		// With a downward speed of 1, the player lands on the walker from 4 pixels above.
		// `direction` 3 marks a stomped enemy, and the stomp scores 25 without costing health.
		placePlayer((Integer) Phone.get(walker, "x") - 4, (Integer) Phone.get(walker, "y") - 4, 1);
		Phone.waitFor("the stomp", () -> (Integer) Phone.get(walker, "direction") == 3);
		assertEquals(100, number("health"));
		assertEquals(25, number("score"));

		playLevel(2);
		Object turner = ((Vector<?>) Phone.get(canvas(), "enemies")).elementAt(0);
		// Level 2's first enemy (`kind` 3) is hurt by contact, and so is the player: both health
		// and `hitPoints` fall.
		assertEquals(3, Phone.get(turner, "kind"));
		placePlayer((Integer) Phone.get(turner, "x") - 2, 73, 0);
		Phone.waitFor("a hit", () -> number("health") < 100);
		assertTrue((Integer) Phone.get(turner, "hitPoints") < 16);
	}

	@Test
	public void chaserFollowsThePlayerButNotIntoAWallBesideIt() throws Exception {
		phone = Phone.start();
		playLevel(4);
		Object chaser = ((Vector<?>) Phone.get(canvas(), "enemies")).elementAt(0);
		// Level 4's first enemy is the chaser (`kind` 1).
		assertEquals(1, Phone.get(chaser, "kind"));
		Phone.set(canvas(), "screenState", 1);
		Thread.sleep(300);
		// Just right of the wall in column 20 (rows 3 to 8), the player left of it; its patrol
		// steps right, and the random steps toward the player are always the same.
		Phone.set(chaser, "x", 168);
		Phone.set(chaser, "y", 48);
		Phone.set(chaser, "facing", 1);
		Phone.set(chaser, "direction", 1);
		// A far `rightLimit` keeps the patrol from turning back. The static seed of 0 makes the
		// random steps repeat on every run.
		Phone.set(chaser, "rightLimit", 1000);
		Phone.set(phone.midlet.getClass(), "randomSeed", 0L);
		placePlayer(130, 73, 0);
		int left = 168, top = 48;
		// Samples the chaser every 20 ms for 5 seconds, keeping its smallest x and y. The wall
		// covers x 160 to 167, so x never drops below 168 while y does fall below 48.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			left = Math.min(left, (Integer) Phone.get(chaser, "x"));
			top = Math.min(top, (Integer) Phone.get(chaser, "y"));
		}
		assertEquals(168, left);
		assertTrue(top < 48);
	}
}
