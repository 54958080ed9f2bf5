/*
 * Checks that a file clicked in the dialog and then cancelled yields no path. A Swing timer plays
 * the user while the modal save dialog blocks the test thread.
 */
package emu.xm7.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class Sys_cmdTest {
	@Test
	void fileClickedBeforeCancelIsNotUsed() throws Exception {
		Sys_main m = TestMachine.start();
		File picked = Files.createTempFile("keep", ".d77").toFile();
		Constructor<?> c = Class.forName("emu.xm7.sys.Sys_cmd$FileDialogEx")
				.getDeclaredConstructor(Sys_cmd.class, String.class, String.class);
		c.setAccessible(true);
		JFileChooser fd = (JFileChooser) c.newInstance(m.sys_cmd, "test", picked.getParent());
		// Fires every 50 ms on the event thread until the dialog shows, then stops itself so the
		// click and the cancel happen only once.
		Timer user = new Timer(50, e -> {
			if (!fd.isShowing()) return;
			((Timer) e.getSource()).stop();
			fd.setSelectedFile(picked);   // clicks a file
			fd.cancelSelection();         // then Cancel
		});
		user.start();
		assertEquals(JFileChooser.CANCEL_OPTION, fd.showSaveDialog(null));
		Method path = fd.getClass().getDeclaredMethod("getSelectedFilePath");
		path.setAccessible(true);
		assertNull(path.invoke(fd));
	}
}
