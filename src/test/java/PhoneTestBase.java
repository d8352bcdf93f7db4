import org.junit.After;

/** What the tests share: the started phone, its canvas' fields, and the way on to a level. */
abstract class PhoneTestBase {
	Phone phone;

	@After
	public void exit() throws Exception {
		if (phone != null)
			phone.exit();
	}

	Object canvas() {
		return phone.canvas();
	}

	int number(String _field) {
		return (Integer) Phone.get(canvas(), _field);
	}

	/** Plays from the menu, or on, up to that level: the secret code finishes each level before it. */
	void playLevel(int _level) throws Exception {
		if (Phone.get(canvas(), "gameThread") == null)
			phone.play();
		while (number("levelIndex") < _level) {
			int level = number("levelIndex");
			phone.press("0", "POUND", "5", "8", "5", "ASTERISK", "POUND");
			Phone.waitFor("the next level's text", () -> number("levelIndex") == level + 1 && number("screenState") == 2);
			phone.press("5");
		}
	}
}
