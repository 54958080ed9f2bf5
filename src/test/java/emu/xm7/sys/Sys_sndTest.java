/*
 * Runs the emulated machine step by step and captures its sound to a WAV file. The tests check the
 * header and count waveform changes to confirm the beep's pitch and that tape monitoring records
 * every level change.
 */
package emu.xm7.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class Sys_sndTest {
	@Test
	void beepCapturedAsToneInWav() throws Exception {
		Sys_main sysmain = TestMachine.start();
		emu.xm7.vm.System vm = sysmain.vm;
		Sys_snd snd = sysmain.sys_snd;
		snd.nSampleRate = 48000;
		snd.nBeepFreq = 1000;
		snd.nStereoOut = 0;
		snd.ApplySnd();
		Path wav = Files.createTempFile("cap", ".wav");
		snd.OpenCaptureSnd(wav.toString());
		vm.mainmem.writeb(0xFD03, 0x81);  // speaker on, repeat: the beep sounds
		for (int i = 0; i < 100; i++) {
			snd.ProcessSnd(false);
			vm.schedule.exec(1000);
		}
		snd.ProcessSnd(false);
		snd.CloseCaptureSnd();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
		Files.delete(wav);
		// 100 steps of 1000 us at 48 kHz give 48 frames each, and two 16-bit channels make 4 bytes
		// a frame, so there are 19200 data bytes.
		int len = 100 * 48 * 4;
		assertEquals(44 + len, b.limit());
		assertEquals("RIFF", new String(b.array(), 0, 4));
		assertEquals(36 + len, b.getInt(4));
		assertEquals("WAVEfmt ", new String(b.array(), 8, 8));
		assertEquals(2, b.getShort(22));
		assertEquals(48000, b.getInt(24));
		assertEquals(16, b.getShort(34));
		assertEquals(len, b.getInt(40));
		int rises = 0;
		// Compares the first sample of each frame with the one before; a 1 kHz tone over 100 ms
		// rises about once per cycle, so about 100 times.
		for (int i = 48; i < b.limit(); i += 4) if (b.getShort(i) > b.getShort(i - 4)) rises++;
		assertEquals(100, rises, 1);
	}

	@Test
	void tapeMonitorKeepsEveryChangeOfALongSlice() throws Exception {
		Sys_main sysmain = TestMachine.start();
		emu.xm7.vm.System vm = sysmain.vm;
		Sys_snd snd = sysmain.sys_snd;
		snd.nSampleRate = 48000;
		snd.bTapeMon = vm.tapelp.tape_motor = true;
		snd.ApplySnd();
		Path wav = Files.createTempFile("tape", ".wav");
		snd.OpenCaptureSnd(wav.toString());
		long t0 = vm.schedule.vmtime;
		// 20 ms of a 1 kHz tape tone polled every 40 us (500 polls), as a full-speed slice gives them
		for (int us = 0; us < 20000; us += 40) {
			vm.schedule.vmtime = t0 + us;
			// The level flips every 500 us starting at 500, so 20 ms hold 39 changes. The capture
			// must keep them all, though they arrive before a single ProcessSnd.
			snd.tape_notify(us / 500 % 2 == 1);
		}
		vm.schedule.vmtime = t0 + 20000;
		snd.ProcessSnd(false);
		snd.CloseCaptureSnd();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
		Files.delete(wav);
		int changes = 0;
		for (int i = 48; i < b.limit(); i += 4) if (b.getShort(i) != b.getShort(i - 4)) changes++;
		assertEquals(39, changes, 1);
	}
}
