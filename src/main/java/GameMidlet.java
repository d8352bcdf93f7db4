/*
 * Runs the game's application lifecycle. On start it loads localized strings from a text resource
 * and restores a scrambled saved record holding scores, level flags, credits and settings. It then
 * opens a packed resource file whose entries are looked up by numeric id. Next it builds the
 * canvas, the forms and the menu commands, and routes commands through commandAction. That method
 * switches screens, flips the music, sound and light menu slots, or passes name-box commands to
 * handleInputCommand. Score submission blocks on a flag that the name box sets, inserts into a
 * descending table and rewrites the whole record; static helpers decode 1-bit image rows and
 * byte-coded melodies.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet implements Runnable, CommandListener {

	public String userName = null;
	public String userCode;

	/**
	 * Returns a constant true, so checkStartup never takes its unlicensed branch.
	 */
	public final boolean isLicensed()
	{
		return true;
	}

	/**
	 * Returns a constant true, so unlockLevel succeeds for every index inside levelFlags.
	 */
	public boolean canUnlock(final int _level)
	{
		return true;
	}

	/**
	 * Returns false, so setupNameBox adds no enter command and submitScore always takes its branch
	 * that sets qualifies to true.
	 */
	public boolean allowsNameEntry()
	{
		return false;
	}

	public final boolean isQualifyingScore(final int _score)
	{
		return true;
	}

	public void onOtherCommand(Command _command, Displayable _displayable) {}

	public String validateEnvironment()
	{
		return null;
	}

	public final String aboutText = "\n(c) 2002\nSample Soft GmbH\n\nwww.samplesoft.example\n\nVersion: ";

	private final String recordStoreName = "DataHS2002";

	/**
	 * One byte per level: 1 means unlocked and 0 means locked. Its ten entries are written to and
	 * read from the saved record as they stand, so changing the length changes the record layout.
	 */
	public byte[] levelFlags;

	public Display display;

	public boolean musicOn;
	public boolean soundOn;
	public boolean lightOn;

	boolean saveFailed;

	/**
	 * Each byte of this key is combined with the record bytes in xorBytes; changing it makes
	 * existing saved records fail the length check on load.
	 */
	private String xorKey;

	public Command exitCommand;

	Hashtable settings;
	Hashtable strings;

	Alert alert;

	/**
	 * These statics describe the single open resource file and are shared by every static lookup.
	 * Only one of cachedBlob, resourceStore or the owner/path pair is used for reading, in that
	 * order of preference.
	 */
	static Object resourceOwner;
	static String resourcePath;
	static int resourceSize;
	static byte cachedBlob[];
	/**
	 * Holds pairs of (resource id, record number) for the record-store path. Ids and record
	 * numbers are read as unsigned bytes.
	 */
	static byte resourceIndex[];
	static RecordStore resourceStore;

	static boolean cacheEnabled = true;
	/**
	 * Seed for nextRandom. It starts from the clock, so sequences differ between runs.
	 */
	static long randomSeed = System.currentTimeMillis();

	public String inputText;
	public int maxScores;
	public int scoreCount;
	public long startTime;
	public String[] scoreNames;
	public int[] scoreValues;
	public int bestLevel;
	public int bestScore;
	int credits;
	public boolean newRecord;

	public final static int MODE_NONE = 0;
	public final static int MODE_PLAY = 1;
	public final static int MODE_SCORES = 2;
	public final static int MODE_HELP = 3;
	public final static int MODE_OPTIONS = 4;
	public final static int MODE_PAUSE = 5;
	public final static int MODE_QUIT = 6;
	
	public Command playCommand;
	public Command startCommand;
	public Command continueCommand;
	
	public Command highScoresCommand;
	
	public Command musicOnCommand;
	public Command musicOffCommand;
	public Command soundOnCommand;
	public Command soundOffCommand;
	public Command lightOnCommand;
	public Command lightOffCommand;
	
	public Command helpCommand;
	public Command backToMenuCommand;
	public Command enterCommand;
	public Command scoresCommand;
	public Command aboutCommand;
	public Command closeCommand;
	public Command okCommand;
	public Command backCommand;

	public Command[] menuCommands;
	
	/**
	 * Screen type last passed to switchScreen. It becomes previousScreen on the next switch.
	 */
	int currentScreen;

	int previousScreen;

	/**
	 * Slot positions of the music, sound and light toggles inside menuCommands. buildMenuCommands
	 * sets them, and the setters use them to swap the on and off commands in place.
	 */
	int musicCmdIndex;

	int soundCmdIndex;

	int lightCmdIndex;

	PlatformerCanvas gameScreen;

	Form helpForm;

	Form aboutForm;

	Thread worker;

	boolean needsIntro;
	boolean continueEnabled;
	boolean reducedMenu;

	Image blankImage;
	Image imageBuffer;
	ExtendedImage imageCanvas;

	/**
	 * Same canvas as gameScreen, kept by createGameScreen. changeScreen uses it to start menu
	 * music.
	 */
	PlatformerCanvas gameScreenHolder;

	public GameMidlet()
	{
		levelFlags = new byte[10];
		musicOn = true;
		soundOn = true;
		lightOn = true;
		saveFailed = false;
		xorKey = "Afgh6Sg"; // key for the encryption
		settings = new Hashtable();
		strings = new Hashtable();
		maxScores = 5;
		newRecord = true;
		// Starting with 1 means a resume before any switch goes back to the menu screen.
		previousScreen = 1;
		needsIntro = false;
		continueEnabled = false;
		reducedMenu = false;
		setUserName("04FC8A4C");
	}

	public final void setUserName(String _userName) {
		userName = _userName;
	}

	public final boolean needsNameInput() {
		// Do we need the name input screen?
		return true;
	}

	public void showAlert(String _text) {
		alert.setString(_text);
		Display.getDisplay(this).setCurrent(alert);
	}

	public boolean checkStartup(Canvas _canvas) {
		display = Display.getDisplay(this);
		// The alert is created here, so showAlert can only be used after checkStartup has run.
		alert = new Alert(getString(25), "", null, null);
		alert.setTimeout(60000);
		String message = null;
		// check title:
		if (!isTitleValid(_canvas))
			message = getString(15) + " " + getString(17);
		else if (!isLicensed()) {
			if ((message = validateEnvironment()) == null) {
				message = getString(16) + " " + getString(17);
			}
		} else {
			if (saveFailed)
				message = getString(26);
		}
		// The exit command is built here and reused later as the last entry of the main menu.
		exitCommand = new Command(getString(9), Command.CANCEL, 10);
		// On any message, only a form with an exit command is shown. Returning false stops
		// startApp from building the rest of the UI.
		if (message != null) {
			Form form = new Form(getString(14));
			form.append(message);
			form.setCommandListener(this);
			form.addCommand(exitCommand);
			display.setCurrent(form);
			return false;
		}
		return true;
	}

	/**
	 * The resource starts with a 4-byte big-endian length and then exactly that many bytes. Any
	 * failure, including a missing stream, gives null rather than an exception.
	 */
	public static byte[] readResource(Object _owner, String _resourceName) {
		byte[] data;
		try {
			DataInputStream in = new DataInputStream(_owner.getClass().getResourceAsStream(_resourceName));
			int size = in.readInt();
			System.gc();
			data = new byte[size];
			in.readFully(data);
			in.close();
		} catch (Throwable t) {
			data = null;
		}
		return data;
	}

	/**
	 * Copies at most the buffer's length. A shorter resource leaves the tail of the buffer
	 * untouched, and read errors are silently ignored.
	 */
	public static void readResourceInto(Object _owner, String _resourceName, byte[] _buffer) {
		DataInputStream in = new DataInputStream(_owner.getClass().getResourceAsStream(_resourceName));
		try {
			int size = in.readInt();
			in.readFully(_buffer, 0, Math.min(size, _buffer.length));
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the previous file's cached data first, so only one resource file is active at a time.
	 */
	public static void loadResourceFile(Object _owner, String _resourceName) {
		releaseResources();
		resourceOwner = _owner;
		resourcePath = _resourceName;

		// When caching is on, the whole file body is kept in memory. getResourceBytes can then
		// slice entries from the array without reopening a stream.
		if (cacheEnabled) {
			// read in one single blob:
			cachedBlob = readResource(_resourceName, _resourceName);
		}
	}
	
	public static void releaseResources()
	{
		cachedBlob = null;
		resourceIndex = null;
		if (resourceStore != null) {
			try {
				resourceStore.closeRecordStore();
			} catch (Exception e) { }
		}

		System.gc();
	}

	/**
	 * File body layout: one count byte, then count table entries of 9 bytes each (id byte, offset
	 * int, size int), then the data. Each offset is measured from the end of the table. The
	 * returned stream is positioned at the entry's data, and the entry's size is left in
	 * resourceSize.
	 */
	public static InputStream openResourceStream(int _index) {
		// return an input stream on the first resource with specified index
		try {
			DataInputStream in;
			if (cachedBlob != null) {
				// single blob loaded:
				in = new DataInputStream(new ByteArrayInputStream(cachedBlob));
			} else if (resourceStore != null) {
				// Walks the id/record pairs two bytes at a time. The matching record is returned
				// whole, so resourceSize is not updated on this path.
				int i = 0;
				while ((resourceIndex[i] & 0xff) != _index && i < resourceIndex.length)
					i += 2;
				if (i >= resourceIndex.length)
					return null;
				int n = resourceIndex[i + 1] & 0xff;
				byte[] record;
				// load the record:
				record = resourceStore.getRecord(n);
				return new DataInputStream(new ByteArrayInputStream(record));
			} else {
				in = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
				// Skips the 4-byte length header that readResource consumes when it fills
				// cachedBlob.
				in.skip(4);
			}
			int count = in.read();
			int offset;
			int size;
			int id;
			int i = 0;
			// The loop stops after the matching entry or after count entries. i then counts the
			// entries already read.
			do {
				id = in.readByte() & 0xff;
				offset = in.readInt();
				size = in.readInt();
			} while (++i < count && _index != id);
			if (_index != id)
				return null;
			// Skips the unread table entries and then the offset. Example: with count 3 and a
			// match on the second entry, i is 2, so 9 + offset bytes are skipped.
			in.skip((count - i) * 9 + offset);
			resourceSize = size;
			return in;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Looks up in the record store first, then in the in-memory blob, and falls back to streaming
	 * from the resource file.
	 */
	public static byte[] getResourceBytes(int _index) {
		try {
			if (resourceStore != null) {
				int i = 0;
				while ((resourceIndex[i] & 0xff) != _index && i < resourceIndex.length)
					i += 2;
				if (i >= resourceIndex.length)
					return null;
				int n = resourceIndex[i + 1] & 0xff;
				return resourceStore.getRecord(n);
			}
			else if (cachedBlob != null) {
				// cachedBlob has no length header, so byte 0 is the entry count. A count of 128 or
				// more reads as negative here, and the loop then stops after the first entry.
				int count = cachedBlob[0];
				int offset;
				int size;
				int id;
				int i = 0;
				int j = 1;
				do {
					id = cachedBlob[j] & 0xff;
					// Offset and size are decoded as big-endian ints, matching
					// DataInputStream.readInt on the stream path.
					offset = ((cachedBlob[j + 1] & 0xff) << 24)
					| ((cachedBlob[j + 2] & 0xff) << 16)
					| ((cachedBlob[j + 3] & 0xff) << 8)
					| (cachedBlob[j + 4] & 0xff);
					size = ((cachedBlob[j + 5] & 0xff) << 24)
					| ((cachedBlob[j + 6] & 0xff) << 16)
					| ((cachedBlob[j + 7] & 0xff) << 8)
					| (cachedBlob[j + 8] & 0xff);
					++i;
					j += 9;
				} while (i < count && _index != id);
				if (_index != id)
					return null;
				// Since j equals 1 + 9*i, this works out to 1 + 9*count + offset, which is the
				// table end plus the offset. Example: count 3 gives a table end of 28, so data
				// starts at 28 + offset.
				int start = j + offset + (count - i) * 9;
				byte[] data = new byte[size];
				System.arraycopy(cachedBlob, start, data, 0, size);
				return data;
			}
			else {
				// Relies on openResourceStream having stored this entry's length in resourceSize.
				DataInputStream in = (DataInputStream)openResourceStream(_index);
				byte[] data = new byte[resourceSize];
				in.readFully(data);
				in.close();
				return data;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The result is the seed's bits 16 to 31, scaled by _n and divided by 65536, which gives 0 up
	 * to _n - 1 for positive _n. Example: if those bits are 0x8000 and _n is 10, then 32768 * 10 /
	 * 65536 = 5.
	 */
	public static int nextRandom(int _n) {
		// linear congruential generator, result in the range [0, _n)
		randomSeed = (1091289595 * randomSeed + 2542161) & 0xffffffff;		
		return (int) ((((randomSeed >> 16) & 0xffff) * _n) / 65536);
	}

	/**
	 * A line ends at carriage return or end of stream, and line feeds are dropped. CRLF lines
	 * therefore lose their trailing line feed. At end of stream an empty string comes back, which
	 * callers use as the stop signal.
	 */
	public static String readLine(InputStreamReader r) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c = r.read();
		while (c != '\r' && c != -1) {
			if (c != '\n')
				sb.append((char)c);
			c = r.read();
		}
		return sb.toString();
	}

	private TextBox nameBox;

	/**
	 * Also resets the score arrays. loadRecordStore relies on this to have arrays sized maxScores
	 * before it fills them.
	 */
	void setupNameBox() {
		inputText = "";
		// Input is limited to 12 characters. The e-mail constraint only shapes the keypad;
		// filterName still strips anything that is not allowed.
		nameBox = new TextBox(getString(18), inputText, 12, TextField.EMAILADDR);
		if (allowsNameEntry()) {
			enterCommand = new Command(getString(20), Command.OK, 0);
			nameBox.addCommand(enterCommand);
		}
		okCommand = new Command(getString(21), Command.OK, 0);
		backCommand = new Command(getString(22), Command.BACK, 0);
		nameBox.addCommand(okCommand);
		nameBox.addCommand(backCommand);
		nameBox.setCommandListener(this);

		resetScores();
	}

	public void resetScores()
	{
		scoreNames = new String[maxScores];
		scoreValues = new int[maxScores];
		scoreCount = 0;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Only a strictly higher score counts. An equal score leaves bestScore and newRecord
	 * unchanged.
	 */
	public final boolean updateBestScore(int _score)
	{
		if (_score > bestScore) {
			bestScore = _score;
			newRecord = false;
			return true;
		}
		return false;
	}

	/**
	 * The name box's outcome: 0 means still waiting, 1 is enter, 2 is OK and 3 is back. It is
	 * volatile because the UI thread sets it while another thread polls it.
	 */
	private volatile int inputResult;

	/**
	 * Blocks the calling thread, checking every 250 ms until handleInputCommand sets a result.
	 * Returns true for enter or OK and false for back or an interrupted sleep.
	 */
	public boolean waitForInput(Alert _alert) {
		inputResult = 0;
		nameBox.setString(inputText != null ? inputText : "");
		if (_alert != null)
			display.setCurrent(_alert, nameBox);
		else
			display.setCurrent(nameBox);
		try {
			while (inputResult == 0)
				Thread.sleep(250);
		} catch (Exception e) {
			return false;
		}
		return (inputResult < 3);
	}

	/**
	 * Every command from commandAction ends up here, including menu commands. Those fall through
	 * to onOtherCommand, which does nothing in the shown code.
	 */
	public void handleInputCommand(Command _command, Displayable _displayable) {
		if (_command == enterCommand || _command == okCommand) {
			inputText = filterName(nameBox.getString());
			// A name shorter than 3 characters after filtering leaves inputResult at 0, so
			// waitForInput keeps waiting while the alert is shown.
			if (inputText.length() < 3)
				display.setCurrent(new Alert("Info", getString(23), null, null));
			else {
				if (_command == okCommand)
					inputResult = 2;
				else
					inputResult = 1;
			}
		} else if (_command == backCommand)
			inputResult = 3;
		else // other command (not from the name screen)
			onOtherCommand(_command, _displayable);
	}

	/**
	 * Keeps ASCII digits and letters plus three lowercase umlauts. Example: "a b-c1" becomes
	 * "abc1".
	 */
	private String filterName(String _str) {
		String s = "";
		for (int i = 0; i < _str.length(); ++i) {
			char c = _str.charAt(i);
			if (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || c == 'ä' || c == 'ö' || c == 'ü')
				s += c;
		}
		return s;
	}

	/**
	 * Runs on the thread that calls it and can block while waiting for name input. If the user
	 * presses back, it returns false before inserting or saving anything.
	 */
	public final boolean submitScore(int _score) {
		updateBestScore(_score);
		// needsNameInput always returns true, so the name box is shown for every submission.
		if (needsNameInput() && !waitForInput(null))
			return false;
		boolean qualifies = false;
		validateEnvironment();
		insertScore(_score, inputText);
		if (allowsNameEntry() && inputResult == 1) {
			if (!refillCredits())
				return false;
			qualifies = isQualifyingScore(_score);
			String existingMessage = validateEnvironment();
			if (existingMessage != null)
				// environment check failed; no credit
				showAlert(existingMessage);
			else if (qualifies) {
				newRecord = true;
				spendCredit();
			} else {
				showAlert(getString(24));
			}
		} else {
			qualifies = true;
		}
		saveRecordStore();
		return qualifies;
	}

	/**
	 * Keeps the table in descending order. An equal score is placed below existing equal ones.
	 * Example: values 90, 70, 50 with score 70 give pos 2, the count grows to 4, 50 moves to index
	 * 3 and 70 goes in at index 2.
	 */
	public boolean insertScore(int _score, String _name) {
		int pos = 0;
		while (pos < scoreCount && _score <= scoreValues[pos])
			++pos;
		// pos reaches maxScores only when the table is full and the score does not beat any entry.
		if (pos == maxScores) 
			// score will not qualify
			return false;      
		// On a full table the count stays the same, so the shift below pushes the lowest entry
		// out.
		if (scoreCount < maxScores) 
			// score table is not full, so start on empty space on the bottom:
			++scoreCount;      
		// move scores down:
		int i = scoreCount - 1;
		while (i > pos) {
			scoreNames[i] = scoreNames[i - 1];
			scoreValues[i] = scoreValues[i - 1];
			--i;
		}
		// insert score & name:
		scoreValues[pos] = _score;
		scoreNames[pos] = _name;
		return true;
	}

	public void loadResources()
	{
		loadStrings();
		// The null check loads the record store only once. A resume calls loadResources again but
		// keeps the scores in memory.
		if (scoreNames == null) {
			loadRecordStore();
		}

		// The resource file is reopened on every start or resume, after releaseResources has
		// dropped the previous state.
		loadResourceFile(this, "/res.raw");
	}
	
	/**
	 * The file has sections headed by a locale prefix, followed by lines of a four-digit key, one
	 * separator character and text, where each backslash becomes a newline. An empty line or the
	 * end of the file ends a pass.
	 */
	public void loadStrings()
	{
		boolean loaded = false;
		boolean found = false;
		String locale = System.getProperty("microedition.locale");
		if (locale == null)
			found = true;
		while (!loaded) {			
			try {
				InputStreamReader s = new InputStreamReader(new Object().getClass().getResourceAsStream("/sr.ini"));
				String str;
				// Until the locale's section is found, each line is tested as a prefix of the
				// locale, so a line "de" matches a locale "de-DE". After that, a line that does
				// not start with a number stops the import, such as the next section's header.
				while ((str = readLine(s)).length() > 0) {
					if (!found && locale.startsWith(str))
						found = true;
					else if (found) {
						// try to import this line:
						try {
							strings.put(Integer.valueOf(str.substring(0, 4)), str.substring(5).replace('\\', '\n'));
						} catch (Exception e) {
							break;
						}
					}
				}
				s.close();
				// If no section matched, a second pass imports from the first section instead.
				// With no locale property, found starts as true and that first section is used
				// directly.
				if (!found)
					// language not supported; read the file again from its first section:
					found = true;
				else
					// language found; we're done:
					loaded = true;
			} catch (Exception e) {
				break;
			}
		}
	}
	
	public String getString(int _index)
	{
		// Returns null for a key missing from the loaded strings.
		return (String)strings.get(new Integer(_index));
	}

	public boolean isUnlocked(final int _level)
	{
		// Indexes past the ten flags count as locked rather than throwing.
		if (_level >= levelFlags.length)
			return false;
		return (levelFlags[_level] == 1);
	}

	public boolean unlockLevel(final int _level)
	{
		if (_level >= levelFlags.length)
			return false;
		if (canUnlock(_level)) {
			levelFlags[_level] = 1;
			// Unlocking level 0 does not save at once. refillCredits saves right after it.
			if (_level > 0)
				saveRecordStore();
			return true;
		}
		return false;
	}

	public void putSetting(String _key, String _value, boolean _store) {
		settings.put(_key, _value);
		if (_store)
			saveRecordStore();
	}

	public String getSetting(String _key) {
		return (String)settings.get(_key);
	}

	/**
	 * Record layout, in order: a short total length, name, code, device id, the level flags, start
	 * time in seconds, count, best score, best level, name and score pairs, newRecord, the last
	 * name, credits, then a settings count and key/value pairs. Any read error or mismatch falls
	 * through to a reset.
	 */
	private final void loadRecordStore() {
		RecordStore recordStore = null;
		RecordEnumeration re;
		byte[] data;
		boolean doInit = true;
		setupNameBox();
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			re = recordStore.enumerateRecords(null, null, false);
			DataInputStream inStream;
			if (re.numRecords() > 0) {
				data = re.nextRecord();
				xorBytes(data);
				inStream = new DataInputStream(new ByteArrayInputStream(data));
				short n = inStream.readShort();
				// The stored length must equal the record size. readShort is signed, so a record
				// of 32768 bytes or more fails this check and is reset.
				if (n != data.length)
					throw new IOException();
				String name = inStream.readUTF();
				String code = inStream.readUTF();
				// An empty stored name or code matches anything. A non-empty one must equal the
				// current value, and with userCode null any non-empty stored code fails.
				if ((name.length() > 0 && !name.equals(userName)) || (code.length() > 0 && !code.equals(userCode)))
					throw new IOException();
				String imei = inStream.readUTF();
				String targetImei = System.getProperty("com.siemens.IMEI");
				// A device id that differs does not stop the read. It only sets doInit, so
				// settings, credits and similar values are kept while scores and level flags are
				// reset below.
				if (targetImei == null || imei.equals(targetImei))
					doInit = false;
				// score & name:
				inStream.readFully(levelFlags);
				// Stored in whole seconds. Example: 1234 becomes 1234000 ms, and the milliseconds
				// lost on save are not restored.
				startTime = inStream.readInt() * 1000L;
				scoreCount = inStream.readInt();
				bestScore = inStream.readInt();
				bestLevel = inStream.readInt();
				// Assumes the stored count is at most maxScores. A larger count overruns the
				// arrays, and the catch block then resets everything.
				for (int i = 0; i < scoreCount; ++i) {
					scoreNames[i] = inStream.readUTF();
					scoreValues[i] = inStream.readInt();
				}
				newRecord = inStream.readBoolean();
				inputText = inStream.readUTF();
				credits = inStream.readInt();
				int size = inStream.readInt();
				for (int i = 0; i < size; ++i) {
					String key = inStream.readUTF();
					String value = inStream.readUTF();
					settings.put(key, value);
				}
			} else
				doInit = true;
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				// close the record store:
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (RecordStoreException ex) { }
			doInit = true;
		}
		if (doInit) {
			resetScores();
			// reinit:
			for (int i = 0; i < levelFlags.length; ++i) {
				levelFlags[i] = 0;
			}
			saveRecordStore();
		}
	}

	/**
	 * The store is deleted and rebuilt, so it always holds exactly one record. Any failure sets
	 * saveFailed, which checkStartup reports on the next start.
	 */
	public void saveRecordStore()
	{
		RecordStore recordStore = null;
		try {
			try {
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception e) { }
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(bytes);
			// placeholder for the record length, patched below
			short n = 0;
			// Two placeholder bytes keep the layout fixed. They are overwritten with the final
			// length once the size is known.
			outStream.writeShort(n);
			outStream.writeUTF(userName != null ? userName : "");
			outStream.writeUTF(userCode != null ? userCode : "");
			String targetId = System.getProperty("com.siemens.IMEI");
			outStream.writeUTF((targetId != null ? targetId : ""));
			outStream.write(levelFlags);
			outStream.writeInt((int)(startTime / 1000));
			outStream.writeInt(scoreCount);
			outStream.writeInt(bestScore);
			outStream.writeInt(bestLevel);
			for (int i = 0; i < scoreCount; ++i) {
				outStream.writeUTF(scoreNames[i]);
				outStream.writeInt(scoreValues[i]);
			}
			outStream.writeBoolean(newRecord);
			outStream.writeUTF(inputText != null ? inputText : "");
			outStream.writeInt(credits);
			int size = settings.size();
			outStream.writeInt(size);
			if (!settings.isEmpty()) {
				Enumeration keys = settings.keys();
				// Keys and values of the same Hashtable are walked in parallel, relying on both
				// enumerations using the same order.
				Enumeration values = settings.elements();
				while (keys.hasMoreElements()) {
					String buffer = (String)keys.nextElement();
					outStream.writeUTF(buffer);
					buffer = (String)values.nextElement();
					outStream.writeUTF(buffer);
				}
			}
			byte[] b = bytes.toByteArray();
			// Big-endian length in the first two bytes, matching readShort on load. Example: a
			// record of 300 bytes gives 1 and 44.
			b[0] = (byte)(b.length >> 8);
			b[1] = (byte)(b.length & 0xff);
			// Scrambling happens after the length is patched, so the length is covered too. Load
			// unscrambles before checking it.
			xorBytes(b);
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			recordStore.addRecord(b, 0, b.length);

			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				// close the record store:
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (RecordStoreException ex) { }
			// failed to write:
			saveFailed = true;
		}
	}

	/**
	 * Each byte is combined with a key byte and with its own position, both by XOR. Running it
	 * twice restores the input, so the same method both encodes and decodes. Example: index 9 with
	 * a 7-byte key uses key byte 2 and the value 9. The position is truncated to 8 bits, so it
	 * repeats every 256 bytes.
	 */
	private final void xorBytes(byte[] b) {
		byte[] xorKeyBytes = xorKey.getBytes();
		for (int k = 0; k < b.length; k++)
			b[k] = (byte)(b[k] ^ xorKeyBytes[k % xorKeyBytes.length] ^ k);
	}

	/**
	 * Only refills once credits reach zero. It sets them to 10 after unlocking level 0, and fails
	 * without refilling if that unlock is refused.
	 */
	boolean refillCredits() {
		if (credits == 0) {
			if (!unlockLevel(0))
				return false;
			credits = 10;
			saveRecordStore();
		}
		return true;
	}

	void spendCredit() {
		--credits;
		saveRecordStore();
	}

	/**
	 * The width is rounded down to a multiple of 8 and then 8 is added. Example: 101 becomes 104,
	 * and 96 also becomes 104, so there is always at least one spare byte column.
	 */
	public Image getBlankImage(Canvas _canvas)
	{
		if (blankImage == null)
			blankImage = Image.createImage((_canvas.getWidth() & -8) + 8, _canvas.getHeight());
		return blankImage;
	}
	
	public Image getImageFromResource(Canvas _canvas, String _resourceName)
	{
		int width  = (_canvas.getWidth() & -8) + 8;
		int height = _canvas.getHeight();

		// The buffer and its extended image are created once and shared by both image getters.
		// Each call overwrites the pixels the previous call returned.
		if (imageBuffer == null) {
			imageBuffer = Image.createImage(width, height);
			imageCanvas = new ExtendedImage(imageBuffer);
		}

		if (!loadImageFromResource(this, imageCanvas, _resourceName, width, height))
			return null;

		return imageBuffer;
	}

	public Image getImageFromIndex(Canvas _canvas, int _index)
	{
		int width  = (_canvas.getWidth()  & -8) + 8;
		int height =  _canvas.getHeight();

		if (imageBuffer == null) {
			imageBuffer = Image.createImage(width, height);
			imageCanvas = new ExtendedImage(imageBuffer);
		}
		
		if (!loadResourceImage(imageCanvas, _index, width, height))
			return null;
		
		return imageBuffer;
	}
	
	public void markIntroPending() {
		needsIntro = true;
	}

	public boolean isTitleValid(Canvas _canvas)
	{
		byte[] bytes;
		bytes = readResource(this, "/_title.raw");
		// One bit per pixel with each row padded to whole bytes. Example: a 101 by 80 canvas needs
		// 13 * 80 = 1040 bytes.
		int imageSize = ((_canvas.getWidth() - 1) / 8 + 1) * _canvas.getHeight();
		if (bytes.length != imageSize)
			return false;
		return true;
	}

	public PlatformerCanvas getGameScreen()
	{
		return gameScreen;
	}

	/**
	 * Full menu slots: 0 play or continue, 1 high scores, 2 help, 3 music, 4 sound, 5 light, 6
	 * about, 7 exit. The reduced menu moves every slot from help onwards up by one. The off
	 * commands are placed first because the flags start as true; startApp applies saved flags
	 * afterwards.
	 */
	public void buildMenuCommands() {
		int i;
		// The reduced menu omits highScoresCommand, leaving 7 slots.
		int n = (reducedMenu ? 7 : 8);
		menuCommands = new Command[n];
		musicOnCommand = new Command(getString(3), Command.SCREEN, 3);
		musicOffCommand = new Command(getString(4), Command.SCREEN, 2);
		soundOnCommand = new Command(getString(5), Command.SCREEN, 5);
		soundOffCommand = new Command(getString(6), Command.SCREEN, 4);
		lightOnCommand = new Command(getString(7), Command.SCREEN, 7);
		lightOffCommand = new Command(getString(8), Command.SCREEN, 6);

		i = 0;
		menuCommands[i++] = continueEnabled ? continueCommand : playCommand;
		if (!reducedMenu)
			menuCommands[i++] = highScoresCommand;
		menuCommands[i++] = helpCommand;
		musicCmdIndex = i;
		menuCommands[i++] = musicOffCommand;
		soundCmdIndex = i;
		menuCommands[i++] = soundOffCommand;
		lightCmdIndex = i;
		menuCommands[i++] = lightOffCommand;
		menuCommands[i++] = aboutCommand;
		menuCommands[i++] = exitCommand;
		gameScreen.setCommands(menuCommands);
	}

	/**
	 * Resets slot 0 to play and submits the score, which may block until the name box gets a
	 * command. It then shows the scores. previousScreen is forced to 1 so a resume lands on the
	 * menu.
	 */
	public void showMainMenu() {
		gameScreen.setCommand(0, playCommand);
		submitScore(gameScreen.getScore());
		changeScreen(4);
		previousScreen = 1;
	}

	public void onShow(Displayable _d) {
	}

	public void restorePreviousScreen()
	{
		changeScreen(previousScreen);
	}

	/**
	 * Screen types: 0 intro, 1 menu, 2 game, 3 help, 4 scores, 5 about. The game is stopped before
	 * every switch, and another value only records the type without showing anything.
	 */
	public void switchScreen(int _type) {

		previousScreen = currentScreen;
		gameScreen.stopGame();
		currentScreen = _type;
		switch (_type) {
		case 0:
			display.setCurrent(gameScreen);
			gameScreen.startIntro();
			break;
		case 1:
			display.setCurrent(gameScreen);
			gameScreen.startMenu();
			break;
		case 2:
			gameScreen.setCommand(0, startCommand);
			display.setCurrent(gameScreen);
			onShow(gameScreen);
			gameScreen.startGame();
			break;
		case 3:
			display.setCurrent(helpForm);
			break;
		case 4:
			display.setCurrent(gameScreen);
			gameScreen.startScores();
			break;
		case 5:
			display.setCurrent(aboutForm);
			break;
		}
	}

	/**
	 * Runs on the worker thread so that loading level assets does not block command handling.
	 * Clearing worker at the end lets the next play or continue command start a new load.
	 */
	public void run() {
		gameScreen.stopGame();
		gameScreen.loadLevelAssets();
		changeScreen(2);
		worker = null;
	}

	public void commandAction(Command _command, Displayable _displayable) {
		if (_command == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if ((_command == playCommand || _command == continueCommand)  && worker == null) {
			worker = new Thread(this);
			worker.start();
		} else if (_command == startCommand)
			changeScreen(2);
		else if (_command == backToMenuCommand || _command == closeCommand)
			changeScreen(1);
		else if (_command == scoresCommand)
			changeScreen(6);
		else if (_command == highScoresCommand)
			changeScreen(4);
		else if (_command == aboutCommand)
			changeScreen(5);
		else if (_command == helpCommand)
			changeScreen(3);
		else if (_command == musicOnCommand)
			setMusicOn(true);
		else if (_command == musicOffCommand)
			setMusicOn(false);
		else if (_command == soundOnCommand)
			setSoundOn(true);
		else if (_command == soundOffCommand)
			setSoundOn(false);
		else if (_command == lightOnCommand)
			setLightOn(true);
		else if (_command == lightOffCommand)
			setLightOn(false);
		// Runs for every command, including those already handled above, so name-box commands are
		// matched even though they have no branch of their own.
		handleInputCommand(_command, _displayable);
	}
	
	public void setMusicOn(boolean _musicOn)
	{
		musicOn = _musicOn;
		if (!musicOn && gameScreen != null)
			gameScreen.stopMusic();
		// The slot shows the opposite action. With music on it offers the off command.
		gameScreen.setCommand(musicCmdIndex, musicOn ? musicOffCommand : musicOnCommand);
	}

	public void setSoundOn(boolean _soundOn)
	{
		soundOn = _soundOn;
		gameScreen.setCommand(soundCmdIndex, soundOn ? soundOffCommand : soundOnCommand);
	}

	public void setLightOn(boolean _lightOn)
	{
		lightOn = _lightOn;
		if (lightOn) {
			gameScreen.setCommand(lightCmdIndex, lightOffCommand);
			gameScreen.setLight(true);
		}
		else {
			gameScreen.setCommand(lightCmdIndex, lightOnCommand);
			gameScreen.setLight(false);
		}
	}
	
	public final static int STATE_NONE = 0;


	// MIDlet stuff:

	public void startApp() {
	
		// Strings, the saved record and the resource file must be ready before any getString call
		// or building the screens below.
		loadResources();
		
		// A resume returns to the last screen and skips the rest of setup.
		if (gameScreen != null) {
			changeScreen(previousScreen);
			return;
		}
	
		gameScreen = createGameScreen();

		// The canvas is created before the check because the title image size is checked against
		// its dimensions.
		if (!checkStartup(gameScreen))
			return;

		// menu commands:
		playCommand = new Command(getString(31), Command.SCREEN, 0);
		continueCommand = new Command(getString(13), Command.SCREEN, 0);
		startCommand = new Command(getString(0), Command.SCREEN, 0);
		highScoresCommand = new Command(getString(1), Command.SCREEN, 1);
		helpCommand = new Command(getString(2), Command.SCREEN, 8);
		aboutCommand = new Command(getString(10), Command.OK, 9);
		backToMenuCommand = new Command("OK", Command.OK, 0);

		helpForm = new Form(getString(2));
		helpForm.append(getString(200));
		helpForm.append(getString(33));
		helpForm.setCommandListener(this);
		helpForm.addCommand(backToMenuCommand);
		aboutForm = new Form(getString(10));
		aboutForm.append(aboutText);
		String version = getAppProperty("MIDlet-Version");
		if (version != null)
			aboutForm.append(version);
		aboutForm.setCommandListener(this);
		aboutForm.addCommand(backToMenuCommand);
		buildMenuCommands();
		if (needsIntro)
			gameScreen.finishMenu();
		onShow(gameScreen);

		// Three characters, '1' or '0', for music, sound and light, for example "101". These are
		// applied after buildMenuCommands because the setters need the slot indices.
		String cfg = getSetting("cfg");
		// The value is written by destroyApp, so it always has three characters. A shorter value
		// here would throw when read.
		if (cfg != null) {
			setMusicOn(cfg.charAt(0) == '1');
			setSoundOn(cfg.charAt(1) == '1');
			setLightOn(cfg.charAt(2) == '1');
		}

		changeScreen(0);
	}

	public void destroyApp(boolean arg0) 
	{
		if (gameScreen != null)
			gameScreen.stopGame();
		// getGameScreen returns the same gameScreen field, so this stops the same canvas a second
		// time.
		if (getGameScreen() != null)
			getGameScreen().stopGame();
		display.setCurrent(null);
		// Stores the three flags in the format startApp reads, and saves the whole record right
		// away.
		putSetting("cfg", (musicOn ? "1" : "0") + (soundOn ? "1" : "0") + (lightOn ? "1" : "0"), true);
	}

	public void pauseApp() {
		// Pausing goes through the same shutdown path, so settings are saved on every pause too.
		destroyApp(false);
	}


	// static helpers:

	public static boolean loadResourceImage(ExtendedImage _canvas, int _index,
			int _width, int _height) {
		return readImageRows(openResourceStream(_index), _canvas, _width, _height);
	}

	public static boolean loadImageFromResource(Object _owner,
			ExtendedImage _canvas, String _resourceName, int _width,
			int _height) {
		DataInputStream istream = new DataInputStream(_owner.getClass()
				.getResourceAsStream(_resourceName));
		try {
			// Skips the 4-byte length header at the start of the resource.
			istream.skip(4);
			return readImageRows(istream, _canvas, _width, _height);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads _height rows of 1-bit pixels, each (_width - 1) / 8 + 1 bytes long. Returns false only
	 * for a null stream; a read error ends drawing early and still returns true.
	 */
	public static boolean readImageRows(InputStream _istream,
			ExtendedImage _canvas, int _width, int _height) {
		
		if (_istream == null)
			return false;

		byte[] row = new byte[(_width - 1) / 8 + 1];

		DataInputStream in = new DataInputStream(_istream);
		try {
			for (int i = 0; i < _height; ++i) {
				in.readFully(row);
				_canvas.setPixels(row, 0, i, _width, 1);
			}
			_istream.close();
		} catch (Exception e) {
		}
		return true;
	}
	
	public static ExtendedImage createExtendedImage(Object _owner,
			String _resourceName, int _width, int _height) {
		ExtendedImage ei = new ExtendedImage(Image.createImage(_width, _height));
		if (loadImageFromResource(_owner, ei, _resourceName, _width, _height))
			return ei;
		else
			return null;
	}

	public static Image loadImage(Object _owner, String _resourceName, int _width, int _height) {
		ExtendedImage ei = createExtendedImage(_owner, _resourceName, _width, _height);
		if (ei != null)
			return ei.getImage();
		else
			return null;
	}

	/**
	 * The pixel data is decoded into an image whose width is rounded up to a multiple of 8 to
	 * match the packed rows, and then copied onto one of the exact width. Example: a width of 20
	 * decodes at 24 and is cropped back to 20.
	 */
	public static Image getImageById(int _id, int _width, int _height)
	{
		byte[] bytes = getResourceBytes(_id);

		Image im = Image.createImage(((_width - 1) / 8 + 1) * 8, _height);
		ExtendedImage ei = new ExtendedImage(im);
		ei.setPixels(bytes, 0, 0, im.getWidth(), _height);

		im = Image.createImage(_width, _height);
		im.getGraphics().drawImage(ei.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);

		return im;
	}

	/**
	 * Each row of the tune holds a note value and a length. Any composer error gives null instead
	 * of a partial melody.
	 */
	public static Melody buildMelody(int[][] _tune, int _bpm) {
		MelodyComposer composer = new MelodyComposer();

		composer.setBPM(_bpm);
	
		try {
			for (int i = 0; i < _tune.length; ++i)
				composer.appendNote(_tune[i][0], _tune[i][1]);
			return composer.getMelody();
		} catch (Exception e) {
			return null;
		}
	}

	public static Melody buildMelodyFromBytes(byte[] _data) {
		MelodyComposer composer = new MelodyComposer();
		int i = 0;
		// The first two bytes are a big-endian BPM, so 0x00 and 0x78 give 120. Note and length
		// pairs follow, and an odd trailing byte causes an index error that is caught and returns
		// null.
		composer.setBPM((_data[i++] << 8) | (_data[i++] & 0xff));
	
		try {
			while (i < _data.length)
				composer.appendNote(_data[i++] & 0xff, _data[i++] & 0xff);
			return composer.getMelody();
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}

	public PlatformerCanvas createGameScreen()
	{
		// The same instance is also kept in gameScreenHolder for changeScreen's music call.
		gameScreenHolder = new PlatformerCanvas(this);
		return gameScreenHolder;
	}

	public void changeScreen(int _type) {
		switchScreen(_type);
		// Menu music starts after the switch, because switchScreen first stops the game.
		if (_type == 1)
			gameScreenHolder.playMusic(0, true);
	}
}
