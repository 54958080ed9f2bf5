/*
 * Turns the emulated machine's video memory into AWT images for the CRT view. The VM calls the
 * notify methods to mark 8-line by 8-pixel cells dirty or to ask for a full redraw. display() then
 * runs one of four renderers, chosen by screen_mode, into the shared int buffer `vram` and pushes
 * it to the matching MemoryImageSource. Two image sources share that buffer: a 640x400 one for the
 * 8-colour modes and a 320x200 one for the analog-colour modes. `image` ends up as the one the
 * view should draw, or a 1x1 blank when crt_flag is off.
 */
package emu.xm7.sys;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/*-[ 表示 ]-----------------------------------------------------------------*/

public class Sys_dsp {
	/**
	 * Pixels are packed 0x00RRGGBB ints with no alpha mask.
	 */
	private final DirectColorModel CM = new DirectColorModel(32,0x00ff0000,0x0000ff00,0x000000ff);
	/**
	 * Indexed by a 3-bit colour where bit 0 is blue, bit 1 red and bit 2 green; for example 6
	 * gives 0xffff00.
	 */
	private final int[] ttltable = { 0, 0xff, 0xff0000, 0xff00ff, 0xff00, 0xffff, 0xffff00, 0xffffff };
	/**
	 * Maps 4-bit red, green and blue levels to a packed 24-bit colour, filled in by the
	 * constructor.
	 */
	private int[][][] anlgtable = new int[16][16][16];
	
	Image image;
	private Image image640;
	private Image image320;
	private MemoryImageSource mis640;
	private MemoryImageSource mis320;
	private Image blank;
	
	/**
	 * Both image sources read this one array, so the 320x200 source sees only its first 64000
	 * entries laid out 320 wide.
	 */
	private int[] vram = new int[640*400];
	private int[] vram_blank = new int[1];
	private boolean draw_request = false;
	private boolean force_redraw = false;
	/**
	 * Dirty grid of 8-line blocks by 8-pixel byte columns; 52 rows cover block 51, the largest
	 * vram_notify can produce in the 640x400 mode.
	 */
	private boolean[][] drawreq = new boolean[52][80];
	/**
	 * Starts true so the first rendered frame also repaints the view.
	 */
	private boolean mode_change = true;
	private boolean bFullScan = false;
	
	private Sys_main sysmain;
	private emu.xm7.vm.System vm;
	
	Sys_dsp(Sys_main msysmain, emu.xm7.vm.System mvm) {
		sysmain = msysmain;
		vm = mvm;
		
		// イメージ生成
		mis640 = new MemoryImageSource(640,400,CM,vram,0,640);
		mis640.setAnimated(true);
		mis640.setFullBufferUpdates(true);
		mis640.newPixels();
		mis320 = new MemoryImageSource(320,200,CM,vram,0,320);
		mis320.setAnimated(true);
		mis320.setFullBufferUpdates(true);
		mis320.newPixels();
		image640 = Toolkit.getDefaultToolkit().createImage(mis640);
		image320 = Toolkit.getDefaultToolkit().createImage(mis320);
		blank = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(1,1,CM,vram_blank,0,1));
		image = image640;
		
		// アナログカラーテーブル計算
		int cr, cg, cb;
		for (int r=0; r<16; r++) {
			// Expands 4 bits to 8 by shifting and filling the low nibble, except for 0: level 1
			// becomes 0x1f and level 15 becomes 0xff.
			cr = r<<4; if (cr>0) cr|=0xf;
			for (int g=0; g<16; g++) {
				cg = g<<4; if (cg>0) cg|=0xf;
				for (int b=0; b<16; b++) {
					cb = b<<4; if (cb>0) cb|=0xf;
					anlgtable[r][g][b] = cr<<16 | cg<<8 | cb;
				}
			}
		}
	}
	
	/**
	 * A digitize change only sets draw_request, so just the cells already marked dirty are
	 * redrawn; the palette, display and window notices below force every cell.
	 */
	public void digitize_notify() { draw_request = true; }
	public void ttlpalet_notify() { force_redraw = true; }
	public void apalet_notify() { force_redraw = true; }
	public void display_notify() { force_redraw = true; mode_change = true; }
	public void window_notify() { force_redraw = true; }
	
	/**
	 * Marks the cell holding a changed VRAM byte. For example, in mode 0, addr 1285 gives x = 1285
	 * % 80 = 5 and y = (1285 / 80) >> 3 = 16 >> 3 = 2, so drawreq[2][5] is set. Unknown modes are
	 * ignored.
	 */
	public void vram_notify(int addr, int dat) {
		int x, y;
		switch (vm.display.screen_mode) {
		case 0:		// 640x200
			addr &= 0x3fff;
			x = addr % (640/8);
			y = (addr/(640/8))>>3;
			break;
		case 1:		// 320x200
		case 3:		// 320x200 262144色
			addr &= 0x1fff;
			x = addr % (320/8);
			y = (addr/(320/8))>>3;
			break;
		case 2:		// 640x400
			addr &= 0x7fff;
			x = addr % (640/8);
			y = (addr/(640/8))>>3;
			break;
		default:
			return;
		}
		drawreq[y][x] = true;
		draw_request = true;
	}
	
	/** The rendered frame, laid out as display() leaves it for the current screen_mode. */
	public int[] frame() { return vram; }
	
	void setFullScan(boolean bMode) {
		bFullScan = bMode;
	}
	
	void display() {
		// Does nothing until a notify has requested drawing.
		if (draw_request || force_redraw) {
			if (vm.display.crt_flag) {
				switch (vm.display.screen_mode) {
				case 0:
					display_640();
					mis640.newPixels();
					image = image640;
					break;
				case 1:
					display_320();
					mis320.newPixels();
					image = image320;
					break;
				case 2:
					display_400l();
					mis640.newPixels();
					image = image640;
					break;
				case 3:
					display_256k();
					mis320.newPixels();
					image = image320;
					break;
				}
			} else {
				// With the CRT off, nothing is rendered and the blank image is shown, but the
				// flags below are still cleared.
				image = blank;
			}
			// Cleared only after rendering, because each renderer reads force_redraw to decide
			// whether to skip clean cells.
			force_redraw = false;
			draw_request = false;
			
			if (mode_change) {
				// Only a mode change needs a repaint call, since the switch can change which image
				// object is shown; otherwise newPixels on the animated source updates the existing
				// image.
				sysmain.crtview.repaint();
				mode_change = false;
			}
		}
	}
	
	// 640x200 8色
	private void display_640() {
		int[] table;
		int offset = 0;
		int vpage, b, r, g, bit, color;
		int addr;
		boolean winy;
		int dx1, dx2;
		
		// Bits 4 to 6 of multi_page hide the blue, red and green planes. For example, multi_page
		// 0x10 gives ~1 & 7 = 6, which masks blue out of every pixel index.
		vpage = ~(vm.multipag.multi_page >> 4) & 0x07;
		table = ttltable;
		// The window bounds read next are valid only after window_clip; dx1 and dx2 are converted
		// from pixels to byte columns.
		vm.display.window_clip(0);
		dx1 = vm.display.window_dx1>>3;
		dx2 = vm.display.window_dx2>>3;
		for (int y=0; y<200; y+=8) {
			for (int x=0; x<80; x++) {
				// Unless a full redraw is forced, cells that are not marked dirty are skipped.
				if (!force_redraw && !drawreq[y/8][x]) continue;
				for (int by=y; by<(y+8); by++) {
					winy = (by>=vm.display.window_dy1) && (by<=vm.display.window_dy2);
					// Inside the window rectangle, bytes are read from the vram_bdptr_p offset
					// instead of vram_dptr_p.
					if (winy && x>=dx1 && x<dx2) {
						offset = by*80+x+vm.display.vram_bdptr_p;
					} else {
						offset = by*80+x+vm.display.vram_dptr_p;
					}
					// The blue, red and green planes sit 0x8000 bytes apart in vram_c.
					b = vm.submem.vram_c[offset]&0xff;
					r = vm.submem.vram_c[offset+0x8000]&0xff;
					g = vm.submem.vram_c[offset+0x10000]&0xff;
					bit = 0x80;
					addr = by*640*2+x*8;
					for (int bx=7; bx>=0; bx--) {
						// Builds the 3-bit index from bit bx of each plane, scanning from the
						// leftmost pixel (bit 7) to the rightmost, then passes it through the TTL
						// palette.
						int dat = (((g&bit)>>bx)<<2) | (((r&bit)>>bx)<<1) | ((b&bit)>>bx);
						dat &= vpage;
						color = table[vm.ttlpalet.ttl_palet[dat]&0x07];
						// Writes only when the colour changed; this leaves the array as it was for
						// unchanged pixels.
						if (vram[addr]!=color) vram[addr] = color;
						if (!bFullScan) color = 0;
						if (vram[addr+640]!=color) vram[addr+640] = color;
						addr++;
						bit >>= 1;
					}
				}
				drawreq[y/8][x] = false;
			}
		}
	}
	
	// 640x400 8色
	private void display_400l() {
		int[] table;
		int offset = 0;
		int vpage, b, r, g, bit, color;
		int addr;
		boolean winy;
		int dx1, dx2;
		
		vpage = ~(vm.multipag.multi_page >> 4) & 0x07;
		table = ttltable;
		vm.display.window_clip(0);
		dx1 = vm.display.window_dx1>>3;
		dx2 = vm.display.window_dx2>>3;
		for (int y=0; y<400; y+=8) {
			for (int x=0; x<80; x++) {
				if (!force_redraw && !drawreq[y/8][x]) continue;
				for (int by=y; by<(y+8); by++) {
					winy = (by>=vm.display.window_dy1) && (by<=vm.display.window_dy2);
					if (winy && x>=dx1 && x<dx2) {
						offset = by*80+x+vm.display.vram_bdptr_p;
					} else {
						offset = by*80+x+vm.display.vram_dptr_p;
					}
					b = vm.submem.vram_c[offset]&0xff;
					r = vm.submem.vram_c[offset+0x8000]&0xff;
					g = vm.submem.vram_c[offset+0x10000]&0xff;
					bit = 0x80;
					// 400 real lines, so each source line maps to exactly one 640-wide buffer line
					// with no doubling.
					addr = by*640+x*8;
					for (int bx=7; bx>=0; bx--) {
						int dat = (((g&bit)>>bx)<<2) | (((r&bit)>>bx)<<1) | ((b&bit)>>bx);
						dat &= vpage;
						color = table[vm.ttlpalet.ttl_palet[dat]&0x07];
						if (vram[addr]!=color) vram[addr] = color;
						addr++;
						bit >>= 1;
					}
				}
				drawreq[y/8][x] = false;
			}
		}
	}
	
	// 320x200 4096色(ソフトウェアテーブル)
	private void display_320() {
		int offset = 0;
		int gb1, gb2, gb3, gb4;
		int rb1, rb2, rb3, rb4;
		int bb1, bb2, bb3, bb4;
		int bit, dat, addr, cl;
		int i;
		boolean winy;
		int dx1, dx2;
		
		// Argument 1 selects the 320-wide clipping, after which dx1 and dx2 are again byte
		// columns.
		vm.display.window_clip(1);
		dx1 = vm.display.window_dx1>>3;
		dx2 = vm.display.window_dx2>>3;
		for (int y=0; y<200; y+=8) {
			for (int x=0; x<40; x++) {
				if (!force_redraw && !drawreq[y/8][x]) continue;
				for (int j=y; j<(y+8); j++) {
					winy = (j>=vm.display.window_dy1) && (j<=vm.display.window_dy2);
					if (winy && x>=dx1 && x<dx2) {
						offset = j*40+x+vm.display.vram_bdptr_p;
					} else {
						offset = j*40+x+vm.display.vram_dptr_p;
					}
					// Each colour has four planes 0x2000 bytes apart: blue from 0, red from 0x8000
					// and green from 0x10000.
					gb1 = vm.submem.vram_c[offset+0x10000]&0xff;
					gb2 = vm.submem.vram_c[offset+0x12000]&0xff;
					gb3 = vm.submem.vram_c[offset+0x14000]&0xff;
					gb4 = vm.submem.vram_c[offset+0x16000]&0xff;
					rb1 = vm.submem.vram_c[offset+0x08000]&0xff;
					rb2 = vm.submem.vram_c[offset+0x0a000]&0xff;
					rb3 = vm.submem.vram_c[offset+0x0c000]&0xff;
					rb4 = vm.submem.vram_c[offset+0x0e000]&0xff;
					bb1 = vm.submem.vram_c[offset+0x00000]&0xff;
					bb2 = vm.submem.vram_c[offset+0x02000]&0xff;
					bb3 = vm.submem.vram_c[offset+0x04000]&0xff;
					bb4 = vm.submem.vram_c[offset+0x06000]&0xff;
					bit = 0x80;
					// Equals j*320 + x*8, matching the 320-wide layout that mis320 reads.
					addr = j*8*40+x*8;
					for (i=7; i>=0; i--) {
						dat = 0;
						// Forms a 12-bit index with blue in bits 0 to 3, red in 4 to 7 and green
						// in 8 to 11; the first plane of each colour is its high bit, and a colour
						// hidden by multi_page stays 0.
						if ((vm.multipag.multi_page & 0x10)==0) dat |=  (((bb1&bit)>>i)<<3) | (((bb2&bit)>>i)<<2) | (((bb3&bit)>>i)<<1) | ((bb4&bit)>>i);
						if ((vm.multipag.multi_page & 0x20)==0) dat |= ((((rb1&bit)>>i)<<3) | (((rb2&bit)>>i)<<2) | (((rb3&bit)>>i)<<1) | ((rb4&bit)>>i))<<4;
						if ((vm.multipag.multi_page & 0x40)==0) dat |= ((((gb1&bit)>>i)<<3) | (((gb2&bit)>>i)<<2) | (((gb3&bit)>>i)<<1) | ((gb4&bit)>>i))<<8;
						// The analog palette turns the 12-bit index into three 4-bit levels, which
						// anlgtable packs into the final colour.
						cl = anlgtable[vm.apalet.apalet_r[dat]][vm.apalet.apalet_g[dat]][vm.apalet.apalet_b[dat]];
						if (vram[addr]!=cl) vram[addr] = cl;
						addr++;
						bit >>= 1;
					}
				}
				drawreq[y/8][x] = false;
			}
		}
	}
	
	// 320x200 262144色
	private void display_256k() {
		int offset = 0;
		int gb1, gb2, gb3, gb4;
		int rb1, rb2, rb3, rb4;
		int bb1, bb2, bb3, bb4;
		int gb5, gb6, rb5, rb6, bb5, bb6;
		int bit, dat, addr, j;
		int i;
		
		for (int y=0; y<200; y++) {
			for (int x=0; x<40; x++) {
				if (!force_redraw && !drawreq[y/8][x]) continue;
				for (j=y; j<(y+8); j++) {
					// No window offsets apply here; bytes are read from the start of each plane.
					offset = j*40+x;
					gb1 = vm.submem.vram_c[offset+0x10000]&0xff;
					gb2 = vm.submem.vram_c[offset+0x12000]&0xff;
					gb3 = vm.submem.vram_c[offset+0x14000]&0xff;
					gb4 = vm.submem.vram_c[offset+0x16000]&0xff;
					// The fifth and sixth planes of each colour come from higher banks of vram_c,
					// beyond the four used by display_320.
					gb5 = vm.submem.vram_c[offset+0x28000]&0xff;
					gb6 = vm.submem.vram_c[offset+0x2a000]&0xff;
					rb1 = vm.submem.vram_c[offset+0x08000]&0xff;
					rb2 = vm.submem.vram_c[offset+0x0a000]&0xff;
					rb3 = vm.submem.vram_c[offset+0x0c000]&0xff;
					rb4 = vm.submem.vram_c[offset+0x0e000]&0xff;
					rb5 = vm.submem.vram_c[offset+0x20000]&0xff;
					rb6 = vm.submem.vram_c[offset+0x22000]&0xff;
					bb1 = vm.submem.vram_c[offset+0x00000]&0xff;
					bb2 = vm.submem.vram_c[offset+0x02000]&0xff;
					bb3 = vm.submem.vram_c[offset+0x04000]&0xff;
					bb4 = vm.submem.vram_c[offset+0x06000]&0xff;
					bb5 = vm.submem.vram_c[offset+0x18000]&0xff;
					bb6 = vm.submem.vram_c[offset+0x1a000]&0xff;
					bit = 0x80;
					addr = j*8*40+x*8;
					for (i=0; i<8; i++) {
						dat = 0;
						// The packed colour is built directly without a table: each set plane bit
						// ORs a fixed value into that colour's byte (green in bits 8 to 15, red in
						// 16 to 23, blue in 0 to 7). For example, only bb1 set gives 0x83.
						if ((vm.multipag.multi_page & 0x40)==0) {
							if ((gb1&bit)!=0) dat |= 0x8300;
							if ((gb2&bit)!=0) dat |= 0x4300;
							if ((gb3&bit)!=0) dat |= 0x2300;
							if ((gb4&bit)!=0) dat |= 0x1300;
							if ((gb5&bit)!=0) dat |= 0x0b00;
							if ((gb6&bit)!=0) dat |= 0x0700;
						}
						if ((vm.multipag.multi_page & 0x20)==0) {
							if ((rb1&bit)!=0) dat |= 0x830000;
							if ((rb2&bit)!=0) dat |= 0x430000;
							if ((rb3&bit)!=0) dat |= 0x230000;
							if ((rb4&bit)!=0) dat |= 0x130000;
							if ((rb5&bit)!=0) dat |= 0x0b0000;
							if ((rb6&bit)!=0) dat |= 0x070000;
						}
						if ((vm.multipag.multi_page & 0x10)==0) {
							if ((bb1&bit)!=0) dat |= 0x83;
							if ((bb2&bit)!=0) dat |= 0x43;
							if ((bb3&bit)!=0) dat |= 0x23;
							if ((bb4&bit)!=0) dat |= 0x13;
							if ((bb5&bit)!=0) dat |= 0x0b;
							if ((bb6&bit)!=0) dat |= 0x07;
						}
						if (vram[addr]!=dat) vram[addr] = dat;
						addr++;
						bit >>= 1;
					}
				}
				drawreq[y/8][x] = false;
			}
		}
	}
}
