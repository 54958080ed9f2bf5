package emu.xm7.vm;

import static org.junit.jupiter.api.Assertions.*;

import emu.xm7.sys.Sys_dsp;
import emu.xm7.sys.Sys_main;
import emu.xm7.sys.TestMachine;

import org.junit.jupiter.api.Test;

class DisplayTest {
	/** Renders as the window does (only what the notices marked) and returns pixel (x, y). */
	static int px(Sys_main s, int x, int y) throws Exception {
		var display = Sys_dsp.class.getDeclaredMethod("display");
		display.setAccessible(true);
		display.invoke(s.sys_dsp);
		var f = Sys_dsp.class.getDeclaredField("vram");
		f.setAccessible(true);
		int mode = s.vm.display.screen_mode;
		// Bit 0 of screen_mode marks a 320-wide mode.
		int w = (mode & 1) != 0 ? 320 : 640;
		// In mode 0 the 200 lines fill a 400-row buffer, so line y is row y*2.
		return ((int[]) f.get(s.sys_dsp))[(mode == 0 ? y * 2 : y) * w + x];
	}

	static System start(Sys_main s, int ver) {
		s.vm.fm7_ver = ver;
		s.vm.reset();
		s.vm.submem.readb(0xD408);   // CRT on
		return s.vm;
	}

	@Test
	void eachModeMapsSubVramToTheScreen() throws Exception {
		Sys_main s = TestMachine.start();
		System vm = start(s, 3);
		Memory sub = vm.submem, main = vm.mainmem;
		// 640x200: blue $0000, red $4000; page 1 is each plane's second 16 KB
		sub.writeb(0x0000, 0x80);
		sub.writeb(0x4050, 0x01);
		assertEquals(0x0000FF, px(s, 0, 0));
		assertEquals(0xFF0000, px(s, 7, 1));
		sub.writeb(0xD430, 0x60);   // display and active page 1
		sub.writeb(0x8000, 0xFF);
		// Page 1 lies 0xC000 above page 0: green $8000 lands at 0x14000.
		assertEquals(0xFF, vm.submem.vram_c[0x14000] & 0xFF);
		assertEquals(0x00FF00, px(s, 0, 0));
		// 320x200 4096 colours: green's top plane at $8000, colour 0x800 set to green 15
		sub.writeb(0xD430, 0x00);
		main.writeb(0xFD12, 0x40);
		sub.writeb(0x8000 + 40 * 100, 0x80);
		// Colour 0x800 is still 0 after reset, so the pixel stays black.
		assertEquals(0, px(s, 0, 100));
		main.writeb(0xFD30, 0x08);
		// FD30 and FD31 form the number 0x08 << 8 | 0x00 = 0x800.
		main.writeb(0xFD31, 0x00);
		main.writeb(0xFD34, 0x0F);
		assertEquals(0x00FF00, px(s, 0, 100));
		// 640x400: line 399 of red is in active page 1
		main.writeb(0xFD04, 0x08);
		sub.writeb(0xD430, 0x20);
		// 399*80 = 0x7CB0, past the first 16 KB of the plane.
		sub.writeb(0x4000 + 399 * 80 - 0x4000, 0x80);
		assertEquals(0xFF0000, px(s, 0, 399));
		// 320x200 262144 colours: blue's fifth plane in the extra VRAM
		main.writeb(0xFD04, 0x10);
		sub.writeb(0xD430, 0x00);
		sub.writeb(0xD42F, 0x01);
		sub.writeb(40 * 150, 0x80);
		assertEquals(0x80, vm.submem.vram_c[0x18000 + 40 * 150] & 0xFF);
		assertEquals(0x00000B, px(s, 0, 150));
		// reset: FM-7 mode and palettes
		vm.reset();
		assertEquals(0, vm.display.screen_mode);
		// Reset also clears the 4096-colour palette.
		assertEquals(0, vm.apalet.apalet_g[0x800]);
	}

	@Test
	void offsetScrollsAndWritesLandWhereShown() throws Exception {
		Sys_main s = TestMachine.start();
		System vm = start(s, 3);
		Memory sub = vm.submem;
		sub.writeb(0x0050, 0x80);   // line 1
		sub.writeb(0xD40E, 0x00);
		// 0x0050 bytes is one 640-dot line.
		sub.writeb(0xD40F, 0x50);   // one line up
		assertEquals(0x0000FF, px(s, 0, 0));
		sub.writeb(0x0050, 0x40);
		// Offsets shift addresses, so the byte at $0050 is stored at index 0.
		assertEquals(0x40, vm.submem.vram_c[0]);
		assertEquals(0x40, sub.readb(0x0050));
		// a mode change re-applies the offset in the new plane size
		sub.writeb(0x3FFF, 0x11);
		vm.mainmem.writeb(0xFD12, 0x40);
		assertEquals(0x40, sub.readb(0x0050));
		assertEquals(0x11, sub.readb(0x3FFF));
		// 0x2000 + 0x1FFF - 0x50 = 0x3FAF, 0x50 below the address written.
		assertEquals(0x11, vm.submem.vram_c[0x2000 + 0x1FFF - 0x50]);
		vm.mainmem.writeb(0xFD12, 0x00);
		// In the 640 size the same byte still sits at 0x3FAF.
		assertEquals(0x11, vm.submem.vram_c[0x3FFF - 0x50]);
	}

	@Test
	void palettesAndMultipage() throws Exception {
		Sys_main s = TestMachine.start();
		System vm = start(s, 2);
		assertEquals(0, px(s, 0, 0));
		vm.submem.writeb(0x0000, 0x80);   // its notice redraws the block
		assertEquals(0x0000FF, px(s, 0, 0));
		// FD39 is colour 1. Bit 2 is green.
		vm.mainmem.writeb(0xFD39, 0x04);   // colour 1 shows green
		assertEquals(0x00FF00, px(s, 0, 0));
		vm.mainmem.writeb(0xFD37, 0x11);   // hide blue, block writes to it
		assertEquals(0, px(s, 0, 0));
		vm.submem.writeb(0x0001, 0x80);
		// A write to a hidden plane never reaches vram_c.
		assertEquals(0, vm.submem.vram_c[1]);
	}

	@Test
	void avRegistersFollowTheVersion() {
		Sys_main s = TestMachine.start();
		System vm = start(s, 1);
		vm.mainmem.writeb(0xFD12, 0x40);
		vm.mainmem.writeb(0xFD34, 0x0F);
		vm.mainmem.writeb(0xFD37, 0x10);
		// On the FM-7 (ver 1) the AV registers have no effect, and D430 reads 0xFF.
		assertEquals(0, vm.display.screen_mode);
		assertEquals(0, vm.apalet.apalet_g[0]);
		assertEquals(0, vm.multipag.multi_page);
		assertEquals(0xFF, vm.submem.readb(0xD430));
		vm.fm7_ver = 2;
		vm.mainmem.writeb(0xFD04, 0x08);   // 400 lines: ver 3 only
		assertEquals(0, vm.display.screen_mode);
		vm.submem.writeb(0xD430, 0x80);
		// Bit 7 of D430 sets the sub NMI mask.
		assertTrue(vm.mainetc.subnmi_mask);
		vm.schedule.exec(16700);
		// After 16.7 ms both low bits of FD12 are set. 4 ms later they are clear.
		assertEquals(0x03, vm.mainmem.readb(0xFD12) & 0x03);
		assertEquals(0x84, vm.submem.readb(0xD430) & 0x84);
		vm.schedule.exec(4000);
		assertEquals(0x00, vm.mainmem.readb(0xFD12) & 0x03);
	}
}
