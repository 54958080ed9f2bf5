/*
 * Drives the host keyboard handler with synthetic AWT key and mouse events and checks the byte the
 * emulated machine reads at FD01. Helpers press and release keys by virtual code and location,
 * then poll to flush queued codes. The tests cover shift, a Linux key mapping, the CAPS indicator,
 * focus loss, cursor keys as the ten-key and a key map kept in the settings file.
 */
package emu.xm7.sys;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class Sys_kbdTest {
	static void key(Sys_main m, boolean press, int vk, int loc) {
		// The main window is the event source, and the char is left undefined, so only the virtual
		// code and the location decide the key.
		KeyEvent e = new KeyEvent(m, press ? KEY_PRESSED : KEY_RELEASED, 0, 0, vk, CHAR_UNDEFINED, loc);
		if (press) m.sys_kbd.keyPressed(e); else m.sys_kbd.keyReleased(e);
	}

	static void type(Sys_main m, int vk) {
		key(m, true, vk, KEY_LOCATION_STANDARD);
		key(m, false, vk, KEY_LOCATION_STANDARD);
	}

	/** Hands every queued code to the machine; returns the key data. */
	static int poll(Sys_main m) {
		for (int i = 0; i < 8; i++) m.sys_kbd.PollKbd();
		return m.vm.mainmem.readb(0xFD01);
	}

	@Test
	void typedKeysReachMachine() {
		Sys_main m = TestMachine.start();
		type(m, VK_A);
		assertEquals('a', poll(m));
		key(m, true, VK_SHIFT, KEY_LOCATION_LEFT);
		type(m, VK_1);
		assertEquals('!', poll(m));
		key(m, false, VK_SHIFT, KEY_LOCATION_LEFT);
		type(m, VK_ENTER);
		assertEquals(0x0D, poll(m));
		Sys_util.OsType = Sys_util.LINUX_OS;
		// InitKbd is called after setting the OS type so that the Linux mapping is in place before
		// the next key.
		m.sys_kbd.InitKbd();
		type(m, VK_INPUT_METHOD_ON_OFF);
		assertEquals(' ', poll(m), "X11's 変換 key is the right SPACE");
	}

	@Test
	void indicatorClicksToggleCaps() {
		Sys_main m = TestMachine.start();
		m.sys_kbd.bActivate = true;
		for (boolean lit : new boolean[] { true, false }) {
			m.keyind.capsred.dispatchEvent(new MouseEvent(m.keyind.capsred, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			poll(m);
			assertEquals(lit, m.vm.keyboard.caps_flag);
		}
	}

	@Test
	void focusLossReleasesHeldKeys() {
		Sys_main m = TestMachine.start();
		m.sys_kbd.bActivate = true;
		key(m, true, VK_SHIFT, KEY_LOCATION_LEFT);
		type(m, VK_A);
		assertEquals('A', poll(m));
		// Losing activation makes the next poll release SHIFT, so the later A comes out lower
		// case.
		m.sys_kbd.bActivate = false;
		poll(m);
		type(m, VK_A);
		assertEquals('a', poll(m));
	}

	@Test
	void cursorKeysAsTenKey() {
		Sys_main m = TestMachine.start();
		Sys_kbd k = m.sys_kbd;
		k.bActivate = k.bTenCursor = k.bArrow8Dir = true;
		key(m, true, VK_UP, KEY_LOCATION_STANDARD);
		assertEquals('8', poll(m));
		key(m, true, VK_LEFT, KEY_LOCATION_STANDARD);
		assertEquals('7', poll(m));
		// Releasing UP while LEFT is held falls back from 7 to plain left, 4.
		key(m, false, VK_UP, KEY_LOCATION_STANDARD);
		assertEquals('4', poll(m));
		key(m, false, VK_LEFT, KEY_LOCATION_STANDARD);
		k.bArrow8Dir = false;
		// With 8-direction arrows off, DOWN and then RIGHT held together give only the later key,
		// 6.
		key(m, true, VK_DOWN, KEY_LOCATION_STANDARD);
		key(m, true, VK_RIGHT, KEY_LOCATION_STANDARD);
		assertEquals('6', poll(m), "no diagonal");
		k.bTenCursor = false;
		type(m, VK_UP);
		assertEquals(0x1E, poll(m));
	}

	@Test
	void keyMapSurvivesSettingsFile() throws Exception {
		Path ini = Path.of("XM7.INI");
		Files.deleteIfExists(ini);
		try {
			Sys_main m = TestMachine.start();
			m.sys_kbd.KeyMap[0x1E] = VK_F11;    // A re-bound to F11
			m.sys_cfg.load();
			m.sys_cfg.save();
			// InitKbd restores the default map, so the F11 seen after apply must come from the
			// saved file.
			m.sys_kbd.InitKbd();
			assertEquals(VK_A, m.sys_kbd.KeyMap[0x1E]);
			Sys_cfg cfg = new Sys_cfg(m, m.vm);
			cfg.load();
			cfg.apply();
			assertEquals(VK_F11, m.sys_kbd.KeyMap[0x1E]);
			m.sys_kbd.bActivate = true;
			type(m, VK_F11);
			assertEquals('a', poll(m));
		} finally {
			Files.deleteIfExists(ini);
		}
	}
}
