import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * GameMidlet started as MicroEmulator's headless host starts it: in the emulator's MIDlet class
 * loader (so the game's classes are reached by reflection), with a memory record store and the
 * 101 x 80 device of stubs/device. Keys are pressed on the device's buttons.
 */
final class Phone {
	final RecordStoreManager records;
	final MIDlet midlet;

	private Phone(RecordStoreManager _records, MIDlet _midlet) {
		records = _records;
		midlet = _midlet;
	}

	/** A new phone with an empty record store. */
	static Phone start() throws Exception {
		return start("device/device.xml", new MemoryRecordStoreManager());
	}

	/** Starts GameMidlet on that device (a resource path) with that record store, e.g. one of an earlier run. */
	static Phone start(String _device, RecordStoreManager _records) throws Exception {
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(new Headless());
		List<String> args = new ArrayList<>(Arrays.asList("--device", _device, "GameMidlet", "--propertiesjad", "target/platformer.jad"));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.setRecordStoreManager(_records);
		emulator.initMIDlet(true);
		return new Phone(_records, MIDletBridge.getCurrentMIDlet());
	}

	Object canvas() {
		return get(midlet, "gameScreen");
	}

	Displayable current() {
		return display().getCurrent();
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases buttons of the device in turn: "0".."9", "POUND", "ASTERISK", "LEFT", "SELECT", "END"... */
	void press(String... _buttons) throws Exception {
		for (String button : _buttons) {
			hold(button);
			release(button);
		}
	}

	void hold(String _button) throws Exception {
		input().buttonPressed(button(_button), '\0');
		Thread.sleep(100);
	}

	void release(String _button) throws Exception {
		input().buttonReleased(button(_button), '\0');
		Thread.sleep(100);
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(String _name) {
		for (Object button : DeviceFactory.getDevice().getButtons())
			if (((J2SEButton) button).getName().equals(_name))
				return (J2SEButton) button;
		throw new IllegalArgumentException("no button " + _name);
	}

	/** Runs a command of the current screen, as its soft button would. */
	void command(String _field) throws Exception {
		Object command = get(midlet, _field);
		display().commandAction((Command) command, current());
		Thread.sleep(200);
	}

	/** From the intro to the menu, and the menu's item with this command field selected and run. */
	void menu(String _field) throws Exception {
		waitFor("the menu", () -> get(canvas(), "menuThread") != null || get(canvas(), "introThread") != null);
		if (get(canvas(), "menuThread") == null)
			press("5");
		waitFor("the menu", () -> get(canvas(), "menuThread") != null);
		Object command = get(midlet, _field);
		while (((Object[]) get(canvas(), "commands"))[(Integer) get(canvas(), "selected")] != command)
			press("6");
		press("5");
	}

	/** Play from the menu up to the running level: the level text, then 5. */
	void play() throws Exception {
		menu("playCommand");
		waitFor("the level text", () -> (Integer) get(canvas(), "screenState") == 2);
		press("5");
	}

	void exit() throws Exception {
		if (get(midlet, "exitCommand") != null && MIDletBridge.getMIDletContext(midlet) != null)
			call(midlet, "commandAction", get(midlet, "exitCommand"), current());
		for (String thread : new String[] {"introThread", "menuThread", "scoresThread", "gameThread"})
			set(canvas(), thread, null);
		Thread.sleep(300);
	}

	static void waitFor(String _what, Callable<Boolean> _condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!_condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited in vain for " + _what);
			Thread.sleep(50);
		}
	}

	static Object get(Object _target, String _field) {
		try {
			return field(_target, _field).get(_target instanceof Class ? null : _target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object _target, String _field, Object _value) {
		try {
			field(_target, _field).set(_target instanceof Class ? null : _target, _value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the method of that name and argument count; a Class target calls a static one. */
	static Object call(Object _target, String _method, Object... _args) throws Exception {
		for (Class<?> c = type(_target); c != null; c = c.getSuperclass())
			for (Method method : c.getDeclaredMethods())
				if (method.getName().equals(_method) && method.getParameterCount() == _args.length) {
					method.setAccessible(true);
					return method.invoke(_target instanceof Class ? null : _target, _args);
				}
		throw new NoSuchMethodException(_method);
	}

	private static Class<?> type(Object _target) {
		return _target instanceof Class ? (Class<?>) _target : _target.getClass();
	}

	private static Field field(Object _target, String _name) throws NoSuchFieldException {
		for (Class<?> c = type(_target); c != null; c = c.getSuperclass())
			try {
				Field field = c.getDeclaredField(_name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(_name);
	}
}
