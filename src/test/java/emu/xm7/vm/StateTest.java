/*
 * Checks that a saved state brings the machine back exactly, that a tape being recorded keeps
 * recording after a load, that printer status survives a long tape path, and that files which are
 * not whole state files are refused. counting() gives each test a machine running a loop that adds
 * one to the word at $2000. snapshot() folds registers, scheduler time and hashes of main RAM and
 * sub VRAM into one string, so two moments compare with a single assertEquals.
 */
package emu.xm7.vm;

import static org.junit.jupiter.api.Assertions.*;

import emu.xm7.sys.TestMachine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StateTest {
	private static System counting() {
		System vm = TestMachine.start().vm;
		vm.schedule.exec(400000);
		// BRA offset $F6 is -10, taking the PC from $100A back to $1000.
		SystemTest.run_main(vm, 0x1000,
				0xBE, 0x20, 0x00,   // LDX $2000
				0x30, 0x01,         // LEAX 1,X
				0xBF, 0x20, 0x00,   // STX $2000
				0x20, 0xF6);        // BRA $1000
		vm.schedule.exec(5000);
		return vm;
	}

	private static String snapshot(System vm) {
		return vm.maincpu.getPc() + " " + vm.maincpu.getX() + " " + vm.schedule.vmtime + " "
				+ Arrays.hashCode(vm.mainmem.mainram) + " " + Arrays.hashCode(vm.submem.vram_c)
				+ " " + vm.subcpu.getPc();
	}

	@Test
	void savedMachineContinuesIdentically() throws Exception {
		System vm = counting();
		Path file = Files.createTempFile("state", ".xm7");
		assertTrue(vm.save(file.toString()));
		vm.schedule.exec(5000);
		String after = snapshot(vm);
		// Runs past the saved point so the load has something to undo; the same 5000 after it must
		// then end at the same string, scheduler time included.
		vm.schedule.exec(5000);
		assertTrue(vm.load(file.toString()));
		vm.schedule.exec(5000);
		assertEquals(after, snapshot(vm));
	}

	@Test
	void recordingTapeGoesOnRecording() throws Exception {
		System vm = counting();
		Path tape = Files.createTempFile("tape", ".t77");
		Files.writeString(tape, "XM7 TAPE IMAGE 0");
		vm.tapelp.tape_setfile(tape.toString());
		vm.tapelp.tape_setrec(true);
		SystemTest.record(vm, 0x100, 0x200);
		Path file = Files.createTempFile("state", ".xm7");
		assertTrue(vm.save(file.toString()));
		vm.tapelp.tape_setrec(false);
		assertTrue(vm.load(file.toString()));
		assertTrue(vm.tapelp.tape_rec);
		SystemTest.record(vm, 0x300, 0x400);
		vm.tapelp.tape_setfile(null);
		// Each record call adds a mark word, a low count and a high count with its top bit set, so
		// the second group follows the first rather than overwriting it.
		assertEquals("0000" + "0100" + "8200" + "0000" + "0300" + "8400", SystemTest.tape(tape), "appended");
	}

	@Test
	void longTapePathKeepsThePrinterStateAfterIt() throws Exception {
		System vm = counting();
		vm.tapelp.lp_use = true;
		Path dir = Files.createTempDirectory("x".repeat(140));
		vm.tapelp.tape_setfile(Files.writeString(dir.resolve("tape.t77"), "XM7 TAPE IMAGE 0").toString());
		Path file = Files.createTempFile("state", ".xm7");
		assertTrue(vm.save(file.toString()));
		assertTrue(vm.load(file.toString()));
		IntHolder status = new IntHolder();
		vm.tapelp.readb(0xFD02, status);
		assertEquals(0x02, status.value & 0x0F, "not busy, no error, acknowledged, paper present");
	}

	@Test
	void otherFilesAreRefusedAndTheMachineGoesOn() throws Exception {
		System vm = counting();
		Path good = Files.createTempFile("state", ".xm7");
		assertTrue(vm.save(good.toString()));
		Path junk = Files.createTempFile("junk", ".xm7");
		Files.writeString(junk, "not a state file at all");
		Path shortfile = Files.createTempFile("short", ".xm7");
		byte[] all = Files.readAllBytes(good);
		// Half of a real state file gives a file that is cut short.
		Files.write(shortfile, Arrays.copyOf(all, all.length / 2));
		vm.schedule.exec(5000);
		String before = snapshot(vm);
		assertFalse(vm.load(junk.toString()));
		assertFalse(vm.load(shortfile.toString()));
		assertEquals(before, snapshot(vm));
	}
}
