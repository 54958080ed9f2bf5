/*
 * Emulates a Motorola 6809 CPU on top of a Memory object that supplies byte reads and writes.
 * exec() first checks the pending-interrupt bits in intr (1 for NMI, 2 for FIRQ, 4 for IRQ). When
 * one may be taken, it stacks registers and loads that interrupt's vector. execl() then fetches
 * one opcode, looks up its base cycles in cycles1 (or in cycles2 after a 0x10 or 0x11 prefix),
 * runs cpu_calc_ea first when the table entry has bit 0x80 set, and dispatches to a handler that
 * works on the shared register fields, ea and the flag helpers. Other intr bits carry state
 * between calls: 0x10 arms NMI once S is loaded, 0x20 and 0x40 drive SYNC, and 0x80 and 0x100
 * drive CWAI, while exec() adds each instruction's cycle count to total.
 */
package emu.xm7.vm;

/**
* This class simulates a Motorola 6809 microprocessor.
*/
public class Cpu extends Base {
	/**
	* Reference to the 6809 memory
	*/
	private Memory mem;
	/**
	* The CPU's a register
	*/
	private int a = 0;
	/**
	* The CPU's b register
	*/
	private int b = 0;
	/**
	* The CPU's dp register
	*/
	private int dp = 0;
	/**
	* The CPU's s register
	*/
	private int s = 0;
	/**
	* The CPU's u register
	*/
	private int u = 0;
	/**
	* The CPU's x register
	*/
	private int x = 0;
	/**
	* The CPU's y register
	*/
	private int y = 0;
	/**
	* The CPU's pc register
	*/
	private int pc = 0;
	/**
	* The CPU's cc register
	*/
	private int cc = 0;
	/**
	* The CPU's instruction register 
	*/
	private int ir = 0;
	/**
	* The CPU's effective address register
	*/
	private int ea = 0;
	/**
	* The number of CPU cycles taken by the last instruction or interrupt
	*/
	int cycle;
	/**
	* The state of CPU interrupts
	*/
	int intr;
	/**
	* The number of processor cycles executed by this CPU
	*/
	int total = 0;
	/**
	* Table of clock cycle timings for 1 byte instructions
	*/
	private final int[] cycles1 = new int[256];
	/**
	* Table of clock cycle timings for 2 byte instructions
	*/
	private final int[] cycles2 = new int[256];
	/**
	* Table of N, Z and V flags for an incremented 8 bit result
	*/
	private final int[] flags8i = new int[256];
	/**
	* Table of N, Z and V flags for a decremented 8 bit result
	*/
	private final int[] flags8d = new int[256];
	/**
	* Table of 5-bit two's complement signed values
	*/
	private final int[] signed5 = new int[32];

	/**
	 * Byte read through Memory at _ea; callers pass ea, pc or a stack pointer, and no masking
	 * happens here.
	 */
	private int READB(int _ea) {
		return mem.readb(_ea);
	}
	
	/**
	 * Big-endian word: the byte at _ea is the high half and the byte at _ea + 1 the low half, so
	 * bytes 0x12 then 0x34 give 0x1234.
	 */
	private int READW(int _ea) {
		return ((mem.readb(_ea) << 8) | mem.readb(_ea + 1));
	}
	
	private void WRITEB(int _ea, int dat) {
		mem.writeb(_ea, dat);
	}
	
	/**
	 * Stores high byte first at _ea and low byte at _ea + 1, the same order READW uses, so a
	 * stored register reads back unchanged.
	 */
	private void WRITEW(int _ea, int dat) {
		mem.writeb(_ea, dat >>> 8);
		mem.writeb(_ea + 1, dat);
	}
	
	/**
	* Reads an immediate byte from the CPU's stream of instructions
	*/
	private int IMMBYTE() {
		// Post-increment returns the byte at pc and leaves pc past it, so successive calls walk
		// the operand bytes in order.
		return READB(pc++);
	}
	
	/**
	* Reads an immediate word from the CPU's stream of instructions
	*/
	private int IMMWORD() {
		// pc moves by two before the read, so the word comes from the old pc and pc is left on the
		// byte after it; branches and PC-relative modes use that as their base.
		pc += 2;
		return READW(pc - 2);
	}
	
	/**
	* Calculate direct addressing effective address
	*/
	private void DIRECT() {
		// Direct-page address: the operand byte is the low half and dp the high half, so dp 0x20
		// with operand 0x45 gives ea 0x2045.
		ea = IMMBYTE();
		ea |= dp << 8;
	}
	
	/**
	* Load direct byte from CPU memory
	*/
	private int DIRBYTE() {
		// ea stays set after the read, so read-modify-write handlers such as inc_di can write the
		// result back to the same address.
		DIRECT();
		return READB(ea);
	}
	
	/**
	* Load direct word from CPU memory
	*/
	private int DIRWORD() {
		// Same direct address as DIRBYTE, read as a big-endian word for the 16-bit loads and
		// compares.
		DIRECT();
		return READW(ea);
	}
	
	/**
	* Calculate extended addressing effective address
	*/
	private void EXTENDED() {
		// Address only, with no data read; jmp_ex, jsr_ex and the store handlers use this form.
		ea = IMMWORD();
	}
	
	/**
	* Load extended byte from CPU memory
	*/
	private int EXTBYTE() {
		// EXTENDED followed by a byte read, leaving ea on the operand address for a write-back.
		ea = IMMWORD();
		return READB(ea);
	}
	
	/**
	* Load extended word from CPU memory
	*/
	private int EXTWORD() {
		// Word form of EXTBYTE, used by the 16-bit loads, compares and ADDD/SUBD.
		ea = IMMWORD();
		return READW(ea);
	}
	
	/**
	* Performs short branch operation
	*/
	private void BRANCH(boolean f) {
		// The offset byte is read only when the branch is taken; otherwise pc is stepped over it.
		// IMMBYTE has already moved pc past the offset, so an opcode at 0x0fff with offset 0xfe
		// reads it at 0x1000, leaves pc at 0x1001, and adds -2 to land back on 0x0fff.
		if (f) {
			int t = IMMBYTE();
			pc += SIGNED(t);
		} else {
			pc++;
		}
	}
	
	private void BRANCH(int f) {
		// Form for conditions written as a masked cc value, where any nonzero mask result means
		// taken.
		if (f != 0) {
			int t = IMMBYTE();
			pc += SIGNED(t);
		} else {
			pc++;
		}
	}
	
	/**
	* Performs long branch operation
	*/
	private void LBRANCH(boolean f) {
		// The 16-bit offset is added unsigned and the sum masked to 16 bits, which gives the same
		// result as signed addition: pc 0x2003 plus 0xfffd is 0x12000, masked to 0x2000. A taken
		// long branch adds one cycle; a branch not taken just skips the two offset bytes.
		if (f) {
			int t = IMMWORD();
			pc = (pc + t) & 0xffff;
			cycle++;
		} else {
			pc += 2;
		}
	}
	
	private void LBRANCH(int f) {
		// Int-condition twin of the boolean LBRANCH, taken when the masked cc value is nonzero.
		if (f != 0) {
			int t = IMMWORD();
			pc = (pc + t) & 0xffff;
			cycle++;
		} else {
			pc += 2;
		}
	}
	
	/**
	* Returns the exclusive-OR of the CPU N and V flags (bits 3 and 1)
	*/
	private int NXORV() {
		// Shift binds tighter than XOR, so V in bit 1 is moved up to bit 3 and compared with N.
		// The result is 8 when N and V differ and 0 when they match, and the signed branches test
		// it for zero or nonzero.
		return ((cc & 8) ^ (cc & 2) << 2);
	}
	
	/**
	* Sets the CPU Carry flag
	*/
	private void SEC() {
		cc |= 1;
	}
	
	/**
	* Sets the CPU Zero flag
	*/
	private void SEZ() {
		cc |= 4;
	}
	
	/**
	* Clears the CPU N, Z, V, C and H flags
	*/
	private void CLR_HNZVC() {
		// Mask 0xd0 keeps bits 7, 6 and 4 of cc and clears H in bit 5 along with N, Z, V and C in
		// bits 3 to 0; the add handlers use it before recomputing H.
		cc &= 0xd0;
	}
	
	/**
	* Clears the CPU N, Z and V flags
	*/
	private void CLR_NZV() {
		// Mask 0xf1 keeps C in bit 0 and the upper four bits, so loads, stores, logic ops, INC and
		// DEC leave carry as it was.
		cc &= 0xf1;
	}
	
	/**
	* Clears the CPU N, Z, V and C flags
	*/
	private void CLR_NZVC() {
		// Mask 0xf0 clears the four arithmetic flags and keeps H and the upper bits, for subtract,
		// compare, negate and shift-left results.
		cc &= 0xf0;
	}
	
	/**
	* Clears the CPU Z flag
	*/
	private void CLR_Z() {
		// Only LEAX and LEAY use this, since they change Z alone.
		cc &= 0xfb;
	}
	
	/**
	* Clears the CPU N, Z and C flags
	*/
	private void CLR_NZC() {
		// Mask 0xf2 keeps V in bit 1, so the right shifts and rotates leave V unchanged.
		cc &= 0xf2;
	}
	
	/**
	* Clears the CPU Z and C flags
	*/
	private void CLR_ZC() {
		// Used by MUL, which changes only Z and C.
		cc &= 0xfa;
	}
	
	/**
	* Sets Z flag if data equals zero
	*/
	private void SET_Z(int a) {
		// Compares the whole int with zero and applies no mask; SET_Z8 and SET_Z16 mask to 8 or 16
		// bits first, so a result of 0x100 counts as zero through SET_Z8 but not here.
		if (a == 0) {
			SEZ();
		}
	}
	
	/**
	* Sets Z flag if 8 bit data equals zero
	*/
	private void SET_Z8(int a) {
		SET_Z(a & 0xff);
	}
	
	/**
	* Sets Z flag if 16 bit data equals zero
	*/
	private void SET_Z16(int a) {
		SET_Z(a & 0xffff);
	}
	
	/**
	* Sets N flag if byte data is negative
	*/
	private void SET_N8(int a) {
		// Bit 7 moves down to bit 3, the N position: 0x80 >> 4 = 0x08.
		cc |= (a & 0x80) >> 4;
	}
	
	/**
	* Sets N flag if word data is negative
	*/
	private void SET_N16(int a) {
		// Bit 15 moves down to bit 3: 0x8000 >> 12 = 0x08.
		cc |= (a & 0x8000) >> 12;
	}
	
	/**
	* Sets H flag if addition of byte data makes bit 4 carry
	*/
	private void SET_H(int a, int b, int r) {
		// a ^ b ^ r recovers the carry that entered each bit, and bit 4 of that is the carry out
		// of the low nibble, shifted up to bit 5. For 0x0f + 0x01 = 0x10, 0x0f ^ 0x01 ^ 0x10 =
		// 0x1e, bit 4 is set, and H becomes 0x20.
		cc |= ((a ^ b ^ r) & 0x10) << 1;
	}
	
	/**
	* Sets C flag if addition of byte data makes bit 8 carry
	*/
	private void SET_C8(int a) {
		// Bit 8 of an unmasked sum is the carry out. After a subtraction the int result is
		// negative when a borrow occurs, and its two's complement form has bit 8 set, so 0x00 -
		// 0x01 = -1 also sets C.
		cc |= (a & 0x100) >> 8;
	}
	
	/**
	* Sets C flag if addition of word data makes bit 16 carry
	*/
	private void SET_C16(int a) {
		cc |= (a & 0x10000) >> 16;
	}
	
	/**
	* Sets V flag for 8 bit signed addition
	*/
	private void SET_V8(int a, int b, int r) {
		// Overflow is the carry into bit 7 XOR the carry out of it. a ^ b ^ r gives the carry into
		// bit 7, and r >> 1 brings the carry out from bit 8 down to bit 7. For 0x7f + 0x01 = 0x80:
		// 0x7f ^ 0x01 ^ 0x80 = 0xfe, r >> 1 = 0x40, 0xfe ^ 0x40 = 0xbe, bit 7 is set, and >> 6
		// yields V = 0x02.
		cc |= ((a ^ b ^ r ^ (r >> 1)) & 0x80) >> 6;
	}
	
	/**
	* Sets V flag for 16 bit signed addition
	*/
	private void SET_V16(int a, int b, int r) {
		// Same test one byte higher: bit 15 of a ^ b ^ r ^ (r >> 1), shifted down by 14 to bit 1.
		cc |= ((a ^ b ^ r ^ (r >> 1)) & 0x8000) >> 14;
	}
	
	/**
	* Sets N and Z flags
	*/
	private void SET_NZ8(int a) {
		// N comes from bit 7, but Z is tested on the whole int, so a value such as 0x100 sets
		// neither flag.
		SET_N8(a);
		SET_Z(a);
	}
	
	/**
	* Sets N and Z flags
	*/
	private void SET_NZ16(int a) {
		// N comes from bit 15 and Z from the whole int, so the sign-extended 0xffffff80 that SEX
		// passes counts as nonzero with N set.
		SET_N16(a);
		SET_Z(a);
	}
	
	/**
	* Sets N, V and Z flags for incremented 8 bit data
	*/
	private void SET_FLAGS8I(int a) {
		// The table is indexed by the low byte of the incremented value, so 0x100 from
		// incrementing 0xff looks up entry 0x00 and sets Z, and 0x7f + 1 looks up entry 0x80,
		// which sets N and V.
		cc |= flags8i[a & 0xff];
	}
	
	/**
	* Sets N, V and Z flags for decremented 8 bit data
	*/
	private void SET_FLAGS8D(int a) {
		// Indexed by the low byte of the decremented value: 0 - 1 = -1 masks to 0xff and sets N
		// only, and 0x80 - 1 = 0x7f is the only entry that gives V.
		cc |= flags8d[a & 0xff];
	}
	
	/**
	* Sets N, Z, C and V flags for 8 bit signed operation
	*/
	private void SET_FLAGS8(int a, int b, int r) {
		// Shared by add, subtract, negate and shift-left handlers. r is the unmasked int result,
		// so bit 8 still holds the carry or borrow, while Z looks only at the low byte.
		SET_N8(r);
		SET_Z8(r);
		SET_V8(a, b, r);
		SET_C8(r);
	}
	
	/**
	* Sets N, Z, C and V flags for 16 bit signed operation
	*/
	private void SET_FLAGS16(int a, int b, int r) {
		// 16-bit form used by ADDD, SUBD and the word compares; r keeps bit 16 for C, and Z masks
		// to 16 bits.
		SET_N16(r);
		SET_Z16(r);
		SET_V16(a, b, r);
		SET_C16(r);
	}
	
	/**
	* Sign-extends an 8-bit value
	*/
	private int SIGNED(int b) {
		// Expects 0..255: values above 127 get all upper bits set, so 0xfe becomes -2 and 0x7f
		// stays 127.
		return (b > 127) ? b | 0xffffff00 : b;
	}
	
	/**
	* Sign-extends a 16-bit value
	*/
	private int SIGNED16(int b) {
		// Expects 0..65535: 0xfffe becomes -2, for the 16-bit index offsets.
		return (b > 32767) ? b | 0xffff0000 : b;
	}
	
	/**
	* Gets CPU d = (a << 8 | b) register
	*/
	private int d() { 
		// D has no field of its own; it is rebuilt from a (high byte) and b (low byte) on every
		// read, so a 0x12 and b 0x34 give 0x1234.
		return (a << 8 | b);
	}
	
	/**
	* Sets CPU d = (a << 8 | b) register
	*/
	private void d(int _r) {
		// Masks first so only the low 16 bits are split: 0x12345 leaves a at 0x23 and b at 0x45.
		// Writes to D go through here to keep a and b within 8 bits.
		_r &= 0xffff;
		a = _r >>> 8;
		b = _r & 0xff;
	}
	
	/**
	* Pushes 8-bit data onto S stack
	*/
	private void PUSHBYTE(int b) {
		// The byte at the current S is read and the value dropped; then S moves down one and the
		// data is written there, so S ends on the pushed byte.
		READB(s);
		s--;
		WRITEB(s, b);
	}
	
	/**
	* Pushes 16-bit data onto S stack
	*/
	private void PUSHWORD(int w) {
		READB(s);
		// S drops by two and WRITEW stores high then low, so the high byte sits at the lower
		// address and PULLWORD reads it back in the same order.
		s -= 2;
		WRITEW(s, w);
	}
	
	/**
	* Pulls 8-bit data from S stack
	*/
	private int PULLBYTE() {
		int t;
		// Mirror of PUSHBYTE: S moves up first, the byte is taken from the old top, and the new
		// top is read and dropped.
		s++;
		t = READB(s - 1);
		READB(s);
		return t;
	}
	
	/**
	* Pulls 16-bit data from S stack
	*/
	private int PULLWORD() {
		int t;
		// Reads the word at the old top, high byte first, and leaves S two bytes higher.
		s += 2;
		t = READW(s - 2);
		READB(s);
		return t;
	}
	
	/**
	* Pushes 8-bit data onto U stack
	*/
	private void PSHUBYTE(int b) {
		// U-stack twin of PUSHBYTE; only PSHU uses it.
		READB(u);
		u--;
		WRITEB(u, b);
	}
	
	/**
	* Pushes 16-bit data onto U stack
	*/
	private void PSHUWORD(int w) {
		READB(u);
		// U-stack twin of PUSHWORD, used by PSHU for PC, S, Y and X.
		u -= 2;
		WRITEW(u, w);
	}
	
	/**
	* Pulls 8-bit data from U stack
	*/
	private int PULUBYTE() {
		int t;
		// U-stack twin of PULLBYTE, used by PULU.
		u++;
		t = READB(u - 1);
		READB(u);
		return t;
	}
	
	/**
	* Pulls 16-bit data from U stack
	*/
	private int PULUWORD() {
		int t;
		// U-stack twin of PULLWORD, used by PULU for X, Y, S and PC.
		u += 2;
		t = READW(u - 2);
		READB(u);
		return t;
	}
	
	/**
	* Gets the register selected by a 4-bit register code
	*/
	private int GETREG(int reg) {
		int val;
		// Codes come from the EXG and TFR post-byte nibbles: 0 to 5 select D, X, Y, U, S and PC,
		// and 8 to 11 select A, B, CC and DP. Codes 6, 7 and 12 to 15 read as 0xffff.
		switch (reg) {
		case 0: val = d(); break;
		case 1: val = x; break;
		case 2: val = y; break;
		case 3: val = u; break;
		case 4: val = s; break;
		case 5: val = pc; break;
		case 8: val = a; break;
		case 9: val = b; break;
		case 10: val = cc; break;
		case 11: val = dp; break;
		default: val = 0xffff; break;
		}
		return val;
	}
	
	/**
	* Sets the register selected by a 4-bit register code
	*/
	private void SETREG(int val, int reg) {
		// Uses the same code map as GETREG, and codes with no register are ignored. Code 0 goes
		// through d(int), which splits the value into A and B; the other codes store the value as
		// given.
		switch (reg) {
		case 0: d(val); break;
		case 1: x = val; break;
		case 2: y = val; break;
		case 3: u = val; break;
		// Loading S through EXG or TFR sets intr bit 0x10, the same bit LDS sets, and exec checks
		// it before taking an NMI.
		case 4: s = val; intr |= 0x10; break;
		case 5: pc = val; break;
		case 8: a = val; break;
		case 9: b = val; break;
		case 10: cc = val; break;
		case 11: dp = val; break;
		}
	}
	
	/**
	* Constructor
	*/
	public Cpu(Memory mem) {
		// Cycle table encoding: the low seven bits are base clock cycles, and bit 0x80 marks an
		// indexed opcode whose ea execl computes before dispatch (0x86 means indexed, 6 base
		// cycles). The value 0xff marks the 0x10 and 0x11 prefixes, and entries never assigned
		// stay 0.
		cycles1[0x000] = 6; cycles1[0x001] = 6; cycles1[0x002] = 6;
		cycles1[0x003] = 6; cycles1[0x004] = 6; cycles1[0x005] = 6;
		cycles1[0x006] = 6; cycles1[0x007] = 6; cycles1[0x008] = 6;
		cycles1[0x009] = 6; cycles1[0x00a] = 6; cycles1[0x00b] = 6;
		cycles1[0x00c] = 6; cycles1[0x00d] = 6; cycles1[0x00e] = 3;
		cycles1[0x00f] = 6; cycles1[0x010] = 0xff; cycles1[0x011] = 0xff;
		cycles1[0x012] = 2; cycles1[0x013] = 2; cycles1[0x016] = 5;
		cycles1[0x017] = 9; cycles1[0x018] = 3; cycles1[0x019] = 2;
		cycles1[0x01a] = 3; cycles1[0x01b] = 2; cycles1[0x01c] = 3;
		cycles1[0x01d] = 2; cycles1[0x01e] = 8; cycles1[0x01f] = 6;
		cycles1[0x020] = 3; cycles1[0x021] = 3; cycles1[0x022] = 3;
		cycles1[0x023] = 3; cycles1[0x024] = 3; cycles1[0x025] = 3;
		cycles1[0x026] = 3; cycles1[0x027] = 3; cycles1[0x028] = 3;
		cycles1[0x029] = 3; cycles1[0x02a] = 3; cycles1[0x02b] = 3;
		cycles1[0x02c] = 3; cycles1[0x02d] = 3; cycles1[0x02e] = 3;
		cycles1[0x02f] = 3; cycles1[0x030] = 0x84; cycles1[0x031] = 0x84;
		cycles1[0x032] = 0x84; cycles1[0x033] = 0x84; cycles1[0x034] = 5;
		cycles1[0x035] = 5; cycles1[0x036] = 5; cycles1[0x037] = 5;
		cycles1[0x038] = 4; cycles1[0x039] = 5; cycles1[0x03a] = 3;
		cycles1[0x03b] = 6; cycles1[0x03c] = 20; cycles1[0x03d] = 11;
		cycles1[0x03e] = 1; cycles1[0x03f] = 19; cycles1[0x040] = 2;
		cycles1[0x041] = 2; cycles1[0x042] = 2; cycles1[0x043] = 2;
		cycles1[0x044] = 2; cycles1[0x045] = 2; cycles1[0x046] = 2;
		cycles1[0x047] = 2; cycles1[0x048] = 2; cycles1[0x049] = 2;
		cycles1[0x04a] = 2; cycles1[0x04b] = 2; cycles1[0x04c] = 2;
		cycles1[0x04d] = 2; cycles1[0x04e] = 2; cycles1[0x04f] = 2;
		cycles1[0x050] = 2; cycles1[0x051] = 2; cycles1[0x052] = 2;
		cycles1[0x053] = 2; cycles1[0x054] = 2; cycles1[0x055] = 2;
		cycles1[0x056] = 2; cycles1[0x057] = 2; cycles1[0x058] = 2;
		cycles1[0x059] = 2; cycles1[0x05a] = 2; cycles1[0x05b] = 2;
		cycles1[0x05c] = 2; cycles1[0x05d] = 2; cycles1[0x05e] = 2;
		cycles1[0x05f] = 2; cycles1[0x060] = 0x86; cycles1[0x061] = 0x86;
		cycles1[0x062] = 0x86; cycles1[0x063] = 0x86; cycles1[0x064] = 0x86;
		cycles1[0x065] = 0x86; cycles1[0x066] = 0x86; cycles1[0x067] = 0x86;
		cycles1[0x068] = 0x86; cycles1[0x069] = 0x86; cycles1[0x06a] = 0x86;
		cycles1[0x06b] = 0x86; cycles1[0x06c] = 0x86; cycles1[0x06d] = 0x86;
		cycles1[0x06e] = 0x83; cycles1[0x06f] = 0x86; cycles1[0x070] = 7;
		cycles1[0x071] = 7; cycles1[0x072] = 7; cycles1[0x073] = 7;
		cycles1[0x074] = 7; cycles1[0x075] = 7; cycles1[0x076] = 7;
		cycles1[0x077] = 7; cycles1[0x078] = 7; cycles1[0x079] = 7;
		cycles1[0x07a] = 7; cycles1[0x07b] = 7; cycles1[0x07c] = 7;
		cycles1[0x07d] = 7; cycles1[0x07e] = 4; cycles1[0x07f] = 7;
		cycles1[0x080] = 2; cycles1[0x081] = 2; cycles1[0x082] = 2;
		cycles1[0x083] = 4; cycles1[0x084] = 2; cycles1[0x085] = 2;
		cycles1[0x086] = 2; cycles1[0x087] = 2; cycles1[0x088] = 2;
		cycles1[0x089] = 2; cycles1[0x08a] = 2; cycles1[0x08b] = 2;
		cycles1[0x08c] = 4; cycles1[0x08d] = 7; cycles1[0x08e] = 3;
		cycles1[0x08f] = 3; cycles1[0x090] = 4; cycles1[0x091] = 4;
		cycles1[0x092] = 4; cycles1[0x093] = 6; cycles1[0x094] = 4;
		cycles1[0x095] = 4; cycles1[0x096] = 4; cycles1[0x097] = 4;
		cycles1[0x098] = 4; cycles1[0x099] = 4; cycles1[0x09a] = 4;
		cycles1[0x09b] = 4; cycles1[0x09c] = 6; cycles1[0x09d] = 7;
		cycles1[0x09e] = 5; cycles1[0x09f] = 5; cycles1[0x0a0] = 0x84;
		cycles1[0x0a1] = 0x84; cycles1[0x0a2] = 0x84; cycles1[0x0a3] = 0x86;
		cycles1[0x0a4] = 0x84; cycles1[0x0a5] = 0x84; cycles1[0x0a6] = 0x84;
		cycles1[0x0a7] = 0x84; cycles1[0x0a8] = 0x84; cycles1[0x0a9] = 0x84;
		cycles1[0x0aa] = 0x84; cycles1[0x0ab] = 0x84; cycles1[0x0ac] = 0x86;
		cycles1[0x0ad] = 0x87; cycles1[0x0ae] = 0x85; cycles1[0x0af] = 0x85;
		cycles1[0x0b0] = 5; cycles1[0x0b1] = 5; cycles1[0x0b2] = 5;
		cycles1[0x0b3] = 7; cycles1[0x0b4] = 5; cycles1[0x0b5] = 5;
		cycles1[0x0b6] = 5; cycles1[0x0b7] = 5; cycles1[0x0b8] = 5;
		cycles1[0x0b9] = 5; cycles1[0x0ba] = 5; cycles1[0x0bb] = 5;
		cycles1[0x0bc] = 7; cycles1[0x0bd] = 8; cycles1[0x0be] = 6;
		cycles1[0x0bf] = 6; cycles1[0x0c0] = 2; cycles1[0x0c1] = 2;
		cycles1[0x0c2] = 2; cycles1[0x0c3] = 4; cycles1[0x0c4] = 2;
		cycles1[0x0c5] = 2; cycles1[0x0c6] = 2; cycles1[0x0c7] = 2;
		cycles1[0x0c8] = 2; cycles1[0x0c9] = 2; cycles1[0x0ca] = 2;
		cycles1[0x0cb] = 2; cycles1[0x0cc] = 3; cycles1[0x0ce] = 3;
		cycles1[0x0cf] = 3; cycles1[0x0d0] = 4; cycles1[0x0d1] = 4;
		cycles1[0x0d2] = 4; cycles1[0x0d3] = 6; cycles1[0x0d4] = 4;
		cycles1[0x0d5] = 4; cycles1[0x0d6] = 4; cycles1[0x0d7] = 4;
		cycles1[0x0d8] = 4; cycles1[0x0d9] = 4; cycles1[0x0da] = 4;
		cycles1[0x0db] = 4; cycles1[0x0dc] = 5; cycles1[0x0dd] = 5;
		cycles1[0x0de] = 5; cycles1[0x0df] = 5; cycles1[0x0e0] = 0x84;
		cycles1[0x0e1] = 0x84; cycles1[0x0e2] = 0x84; cycles1[0x0e3] = 0x86;
		cycles1[0x0e4] = 0x84; cycles1[0x0e5] = 0x84; cycles1[0x0e6] = 0x84;
		cycles1[0x0e7] = 0x84; cycles1[0x0e8] = 0x84; cycles1[0x0e9] = 0x84;
		cycles1[0x0ea] = 0x84; cycles1[0x0eb] = 0x84; cycles1[0x0ec] = 0x85;
		cycles1[0x0ed] = 0x85; cycles1[0x0ee] = 0x85; cycles1[0x0ef] = 0x85;
		cycles1[0x0f0] = 5; cycles1[0x0f1] = 5; cycles1[0x0f2] = 5;
		cycles1[0x0f3] = 7; cycles1[0x0f4] = 5; cycles1[0x0f5] = 5;
		cycles1[0x0f6] = 5; cycles1[0x0f7] = 5; cycles1[0x0f8] = 5;
		cycles1[0x0f9] = 5; cycles1[0x0fa] = 5; cycles1[0x0fb] = 5;
		cycles1[0x0fc] = 6; cycles1[0x0fd] = 6; cycles1[0x0fe] = 6;
		cycles1[0x0ff] = 6;
		// cycles2 is indexed by the byte after a prefix and uses the same encoding; second bytes
		// never assigned keep 0 base cycles.
		cycles2[0x021] = 5; cycles2[0x022] = 5; cycles2[0x023] = 5;
		cycles2[0x024] = 5; cycles2[0x025] = 5; cycles2[0x026] = 5;
		cycles2[0x027] = 5; cycles2[0x028] = 5; cycles2[0x029] = 5;
		cycles2[0x02a] = 5; cycles2[0x02b] = 5; cycles2[0x02c] = 5;
		cycles2[0x02d] = 5; cycles2[0x02e] = 5; cycles2[0x02f] = 5;
		cycles2[0x030] = 0x80; cycles2[0x031] = 0x80; cycles2[0x032] = 0x80;
		cycles2[0x033] = 0x80; cycles2[0x03f] = 20; cycles2[0x060] = 0x80;
		cycles2[0x061] = 0x80; cycles2[0x062] = 0x80; cycles2[0x063] = 0x80;
		cycles2[0x064] = 0x80; cycles2[0x065] = 0x80; cycles2[0x066] = 0x80;
		cycles2[0x067] = 0x80; cycles2[0x068] = 0x80; cycles2[0x069] = 0x80;
		cycles2[0x06a] = 0x80; cycles2[0x06b] = 0x80; cycles2[0x06c] = 0x80;
		cycles2[0x06d] = 0x80; cycles2[0x06e] = 0x80; cycles2[0x06f] = 0x80;
		cycles2[0x083] = 5; cycles2[0x08c] = 5; cycles2[0x08e] = 4;
		cycles2[0x093] = 7; cycles2[0x09c] = 7; cycles2[0x09e] = 6;
		cycles2[0x09f] = 6; cycles2[0x0a0] = 0x80; cycles2[0x0a1] = 0x80;
		cycles2[0x0a2] = 0x80; cycles2[0x0a3] = 0x87; cycles2[0x0a4] = 0x80;
		cycles2[0x0a5] = 0x80; cycles2[0x0a6] = 0x80; cycles2[0x0a7] = 0x80;
		cycles2[0x0a8] = 0x80; cycles2[0x0a9] = 0x80; cycles2[0x0aa] = 0x80;
		cycles2[0x0ab] = 0x80; cycles2[0x0ac] = 0x87; cycles2[0x0ad] = 0x80;
		cycles2[0x0ae] = 0x86; cycles2[0x0af] = 0x86; cycles2[0x0b3] = 8;
		cycles2[0x0bc] = 8; cycles2[0x0be] = 7; cycles2[0x0bf] = 7;
		cycles2[0x0ce] = 4; cycles2[0x0de] = 6; cycles2[0x0df] = 6;
		cycles2[0x0e0] = 0x80; cycles2[0x0e1] = 0x80; cycles2[0x0e2] = 0x80;
		cycles2[0x0e3] = 0x80; cycles2[0x0e4] = 0x80; cycles2[0x0e5] = 0x80;
		cycles2[0x0e6] = 0x80; cycles2[0x0e7] = 0x80; cycles2[0x0e8] = 0x80;
		cycles2[0x0e9] = 0x80; cycles2[0x0ea] = 0x80; cycles2[0x0eb] = 0x80;
		cycles2[0x0ec] = 0x80; cycles2[0x0ed] = 0x80; cycles2[0x0ee] = 0x86;
		cycles2[0x0ef] = 0x86; cycles2[0x0fe] = 7; cycles2[0x0ff] = 7;
		flags8i[0x00] = 0x04; flags8i[0x80] = 0x0a; flags8i[0x81] = 0x08;
		flags8i[0x82] = 0x08; flags8i[0x83] = 0x08; flags8i[0x84] = 0x08;
		flags8i[0x85] = 0x08; flags8i[0x86] = 0x08; flags8i[0x87] = 0x08;
		flags8i[0x88] = 0x08; flags8i[0x89] = 0x08; flags8i[0x8a] = 0x08;
		flags8i[0x8b] = 0x08; flags8i[0x8c] = 0x08; flags8i[0x8d] = 0x08;
		flags8i[0x8e] = 0x08; flags8i[0x8f] = 0x08; flags8i[0x90] = 0x08;
		flags8i[0x91] = 0x08; flags8i[0x92] = 0x08; flags8i[0x93] = 0x08;
		flags8i[0x94] = 0x08; flags8i[0x95] = 0x08; flags8i[0x96] = 0x08;
		flags8i[0x97] = 0x08; flags8i[0x98] = 0x08; flags8i[0x99] = 0x08;
		flags8i[0x9a] = 0x08; flags8i[0x9b] = 0x08; flags8i[0x9c] = 0x08;
		flags8i[0x9d] = 0x08; flags8i[0x9e] = 0x08; flags8i[0x9f] = 0x08;
		flags8i[0xa0] = 0x08; flags8i[0xa1] = 0x08; flags8i[0xa2] = 0x08;
		flags8i[0xa3] = 0x08; flags8i[0xa4] = 0x08; flags8i[0xa5] = 0x08;
		flags8i[0xa6] = 0x08; flags8i[0xa7] = 0x08; flags8i[0xa8] = 0x08;
		flags8i[0xa9] = 0x08; flags8i[0xaa] = 0x08; flags8i[0xab] = 0x08;
		flags8i[0xac] = 0x08; flags8i[0xad] = 0x08; flags8i[0xae] = 0x08;
		flags8i[0xaf] = 0x08; flags8i[0xb0] = 0x08; flags8i[0xb1] = 0x08;
		flags8i[0xb2] = 0x08; flags8i[0xb3] = 0x08; flags8i[0xb4] = 0x08;
		flags8i[0xb5] = 0x08; flags8i[0xb6] = 0x08; flags8i[0xb7] = 0x08;
		flags8i[0xb8] = 0x08; flags8i[0xb9] = 0x08; flags8i[0xba] = 0x08;
		flags8i[0xbb] = 0x08; flags8i[0xbc] = 0x08; flags8i[0xbd] = 0x08;
		flags8i[0xbe] = 0x08; flags8i[0xbf] = 0x08; flags8i[0xc0] = 0x08;
		flags8i[0xc1] = 0x08; flags8i[0xc2] = 0x08; flags8i[0xc3] = 0x08;
		flags8i[0xc4] = 0x08; flags8i[0xc5] = 0x08; flags8i[0xc6] = 0x08;
		flags8i[0xc7] = 0x08; flags8i[0xc8] = 0x08; flags8i[0xc9] = 0x08;
		flags8i[0xca] = 0x08; flags8i[0xcb] = 0x08; flags8i[0xcc] = 0x08;
		flags8i[0xcd] = 0x08; flags8i[0xce] = 0x08; flags8i[0xcf] = 0x08;
		flags8i[0xd0] = 0x08; flags8i[0xd1] = 0x08; flags8i[0xd2] = 0x08;
		flags8i[0xd3] = 0x08; flags8i[0xd4] = 0x08; flags8i[0xd5] = 0x08;
		flags8i[0xd6] = 0x08; flags8i[0xd7] = 0x08; flags8i[0xd8] = 0x08;
		flags8i[0xd9] = 0x08; flags8i[0xda] = 0x08; flags8i[0xdb] = 0x08;
		flags8i[0xdc] = 0x08; flags8i[0xdd] = 0x08; flags8i[0xde] = 0x08;
		flags8i[0xdf] = 0x08; flags8i[0xe0] = 0x08; flags8i[0xe1] = 0x08;
		flags8i[0xe2] = 0x08; flags8i[0xe3] = 0x08; flags8i[0xe4] = 0x08;
		flags8i[0xe5] = 0x08; flags8i[0xe6] = 0x08; flags8i[0xe7] = 0x08;
		flags8i[0xe8] = 0x08; flags8i[0xe9] = 0x08; flags8i[0xea] = 0x08;
		flags8i[0xeb] = 0x08; flags8i[0xec] = 0x08; flags8i[0xed] = 0x08;
		flags8i[0xee] = 0x08; flags8i[0xef] = 0x08; flags8i[0xf0] = 0x08;
		flags8i[0xf1] = 0x08; flags8i[0xf2] = 0x08; flags8i[0xf3] = 0x08;
		flags8i[0xf4] = 0x08; flags8i[0xf5] = 0x08; flags8i[0xf6] = 0x08;
		flags8i[0xf7] = 0x08; flags8i[0xf8] = 0x08; flags8i[0xf9] = 0x08;
		flags8i[0xfa] = 0x08; flags8i[0xfb] = 0x08; flags8i[0xfc] = 0x08;
		flags8i[0xfd] = 0x08; flags8i[0xfe] = 0x08; flags8i[0xff] = 0x08;
		flags8d[0x00] = 0x04; flags8d[0x7f] = 0x02; flags8d[0x80] = 0x08;
		flags8d[0x81] = 0x08; flags8d[0x82] = 0x08; flags8d[0x83] = 0x08;
		flags8d[0x84] = 0x08; flags8d[0x85] = 0x08; flags8d[0x86] = 0x08;
		flags8d[0x87] = 0x08; flags8d[0x88] = 0x08; flags8d[0x89] = 0x08;
		flags8d[0x8a] = 0x08; flags8d[0x8b] = 0x08; flags8d[0x8c] = 0x08;
		flags8d[0x8d] = 0x08; flags8d[0x8e] = 0x08; flags8d[0x8f] = 0x08;
		flags8d[0x90] = 0x08; flags8d[0x91] = 0x08; flags8d[0x92] = 0x08;
		flags8d[0x93] = 0x08; flags8d[0x94] = 0x08; flags8d[0x95] = 0x08;
		flags8d[0x96] = 0x08; flags8d[0x97] = 0x08; flags8d[0x98] = 0x08;
		flags8d[0x99] = 0x08; flags8d[0x9a] = 0x08; flags8d[0x9b] = 0x08;
		flags8d[0x9c] = 0x08; flags8d[0x9d] = 0x08; flags8d[0x9e] = 0x08;
		flags8d[0x9f] = 0x08; flags8d[0xa0] = 0x08; flags8d[0xa1] = 0x08;
		flags8d[0xa2] = 0x08; flags8d[0xa3] = 0x08; flags8d[0xa4] = 0x08;
		flags8d[0xa5] = 0x08; flags8d[0xa6] = 0x08; flags8d[0xa7] = 0x08;
		flags8d[0xa8] = 0x08; flags8d[0xa9] = 0x08; flags8d[0xaa] = 0x08;
		flags8d[0xab] = 0x08; flags8d[0xac] = 0x08; flags8d[0xad] = 0x08;
		flags8d[0xae] = 0x08; flags8d[0xaf] = 0x08; flags8d[0xb0] = 0x08;
		flags8d[0xb1] = 0x08; flags8d[0xb2] = 0x08; flags8d[0xb3] = 0x08;
		flags8d[0xb4] = 0x08; flags8d[0xb5] = 0x08; flags8d[0xb6] = 0x08;
		flags8d[0xb7] = 0x08; flags8d[0xb8] = 0x08; flags8d[0xb9] = 0x08;
		flags8d[0xba] = 0x08; flags8d[0xbb] = 0x08; flags8d[0xbc] = 0x08;
		flags8d[0xbd] = 0x08; flags8d[0xbe] = 0x08; flags8d[0xbf] = 0x08;
		flags8d[0xc0] = 0x08; flags8d[0xc1] = 0x08; flags8d[0xc2] = 0x08;
		flags8d[0xc3] = 0x08; flags8d[0xc4] = 0x08; flags8d[0xc5] = 0x08;
		flags8d[0xc6] = 0x08; flags8d[0xc7] = 0x08; flags8d[0xc8] = 0x08;
		flags8d[0xc9] = 0x08; flags8d[0xca] = 0x08; flags8d[0xcb] = 0x08;
		flags8d[0xcc] = 0x08; flags8d[0xcd] = 0x08; flags8d[0xce] = 0x08;
		flags8d[0xcf] = 0x08; flags8d[0xd0] = 0x08; flags8d[0xd1] = 0x08;
		flags8d[0xd2] = 0x08; flags8d[0xd3] = 0x08; flags8d[0xd4] = 0x08;
		flags8d[0xd5] = 0x08; flags8d[0xd6] = 0x08; flags8d[0xd7] = 0x08;
		flags8d[0xd8] = 0x08; flags8d[0xd9] = 0x08; flags8d[0xda] = 0x08;
		flags8d[0xdb] = 0x08; flags8d[0xdc] = 0x08; flags8d[0xdd] = 0x08;
		flags8d[0xde] = 0x08; flags8d[0xdf] = 0x08; flags8d[0xe0] = 0x08;
		flags8d[0xe1] = 0x08; flags8d[0xe2] = 0x08; flags8d[0xe3] = 0x08;
		flags8d[0xe4] = 0x08; flags8d[0xe5] = 0x08; flags8d[0xe6] = 0x08;
		flags8d[0xe7] = 0x08; flags8d[0xe8] = 0x08; flags8d[0xe9] = 0x08;
		flags8d[0xea] = 0x08; flags8d[0xeb] = 0x08; flags8d[0xec] = 0x08;
		flags8d[0xed] = 0x08; flags8d[0xee] = 0x08; flags8d[0xef] = 0x08;
		flags8d[0xf0] = 0x08; flags8d[0xf1] = 0x08; flags8d[0xf2] = 0x08;
		flags8d[0xf3] = 0x08; flags8d[0xf4] = 0x08; flags8d[0xf5] = 0x08;
		flags8d[0xf6] = 0x08; flags8d[0xf7] = 0x08; flags8d[0xf8] = 0x08;
		flags8d[0xf9] = 0x08; flags8d[0xfa] = 0x08; flags8d[0xfb] = 0x08;
		flags8d[0xfc] = 0x08; flags8d[0xfd] = 0x08; flags8d[0xfe] = 0x08;
		flags8d[0xff] = 0x08;
		// signed5 maps the low five bits of an indexed post-byte to a signed offset: 0x00 to 0x0f
		// stay positive and 0x10 to 0x1f run from -16 to -1, so 0x1f means -1.
		signed5[0x01] = 1; signed5[0x02] = 2; signed5[0x03] = 3;
		signed5[0x04] = 4; signed5[0x05] = 5; signed5[0x06] = 6;
		signed5[0x07] = 7; signed5[0x08] = 8; signed5[0x09] = 9;
		signed5[0x0a] = 10; signed5[0x0b] = 11; signed5[0x0c] = 12;
		signed5[0x0d] = 13; signed5[0x0e] = 14; signed5[0x0f] = 15;
		signed5[0x10] = -16; signed5[0x11] = -15; signed5[0x12] = -14;
		signed5[0x13] = -13; signed5[0x14] = -12; signed5[0x15] = -11;
		signed5[0x16] = -10; signed5[0x17] = -9; signed5[0x18] = -8;
		signed5[0x19] = -7; signed5[0x1a] = -6; signed5[0x1b] = -5;
		signed5[0x1c] = -4; signed5[0x1d] = -3; signed5[0x1e] = -2;
		signed5[0x1f] = -1;
		// mem is stored only after the tables are filled; the constructor reads no memory, and the
		// reset vector is first read by init or reset.
		this.mem = mem;
	}
	
	/**
	* Resets the CPU, loading the program counter from the reset vector
	*/
	boolean init() {
		// Reset reads the reset vector from mem, so memory contents must be in place before this
		// call; the return value is always true.
		cpu_reset();
		return true;
	}
		
	/**
	* Resets the CPU
	*/
	void reset() {
		cpu_reset();
	}
	

	/**
	* [00] NEG
	*/
	private void neg_di() {
		// NEG is computed as 0 - t. The int r is negative for any nonzero t, so C is set unless t
		// is 0, and for t = 0x80 both N and V are set.
		int t = DIRBYTE();
		int r = -t;
		CLR_NZVC();
		SET_FLAGS8(0, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [02] NGC (approx.)
	*/
	private void ngc_di() {
		// Carry set selects COM and carry clear selects NEG; no separate arithmetic is done.
		if ((cc & 1) != 0) {
			com_di();
		} else {
			neg_di();
		}
	}
	
	/**
	* [03] COM
	*/
	private void com_di() {
		int t = DIRBYTE();
		// Complements within 8 bits; COM always leaves C set and V clear.
		t = (~t & 0xff);
		CLR_NZV();
		SET_NZ8(t);
		SEC();
		WRITEB(ea, t);
	}
	
	/**
	* [04] LSR
	*/
	private void lsr_di() {
		int t = DIRBYTE();
		// C takes bit 0 before the shift; N is cleared and stays clear because the result is at
		// most 0x7f.
		CLR_NZC();
		cc |= (t & 1);
		t >>= 1;
		SET_Z8(t);
		WRITEB(ea, t);
	}
	
	/**
	* [06] ROR
	*/
	private void ror_di() {
		int t = DIRBYTE();
		// The old carry is captured into bit 7 before CLR_NZC clears it; with these two steps in
		// the other order, the rotate would always bring in 0.
		int r = ((cc & 1) << 7);
		CLR_NZC();
		cc |= (t & 1);
		r |= (t >> 1);
		SET_NZ8(r);
		WRITEB(ea, r);
	}
	
	/**
	* [07] ASR
	*/
	private void asr_di() {
		int t = DIRBYTE();
		CLR_NZC();
		cc |= (t & 1);
		t >>= 1;
		// After the shift the old bit 7 sits in bit 6, and copying it back up keeps the sign, so
		// 0x81 becomes 0xc0 with C set.
		t |= (t & 0x40) << 1;
		SET_NZ8(t);
		WRITEB(ea, t);
	}
	
	/**
	* [08] ASL
	*/
	private void asl_di() {
		int t = DIRBYTE();
		// Passing t as both operands makes SET_V8 compare bits 7 and 6 of the original byte, so V
		// means the shift changed the sign, and C takes the old bit 7 from bit 8 of r.
		int r = t << 1;
		CLR_NZVC();
		SET_FLAGS8(t, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [09] ROL
	*/
	private void rol_di() {
		int t = DIRBYTE();
		// Carry is read before CLR_NZVC clears it and becomes bit 0; V and C follow the same rule
		// as ASL.
		int r = (cc & 1);
		r |= (t << 1);
		CLR_NZVC();
		SET_FLAGS8(t, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [0A] DEC
	*/
	private void dec_di() {
		int t = DIRBYTE();
		// t reaches -1 when the byte was 0; SET_FLAGS8D masks its index, so that case sets N only.
		t--;
		CLR_NZV();
		SET_FLAGS8D(t);
		WRITEB(ea, t);
	}
	
	/**
	* [0B] DCC (approx.)
	*/
	private void dcc_di() {
		int t = DIRBYTE();
		t--;
		CLR_NZVC();
		SET_FLAGS8D(t);
		WRITEB(ea, t);
		// Carry is set whenever the decremented value is nonzero, including -1 from a starting 0.
		if (t != 0) {
			SEC();
		}
	}
	
	/**
	* [0C] INC
	*/
	private void inc_di() {
		int t = DIRBYTE();
		// From 0xff, t reaches 0x100, which the flag table treats as 0, so Z is set.
		t++;
		CLR_NZV();
		SET_FLAGS8I(t);
		WRITEB(ea, t);
	}
	
	/**
	* [0D] TST
	*/
	private void tst_di() {
		int t = DIRBYTE();
		// Sets flags only, with no write-back; C is kept.
		CLR_NZV();
		SET_NZ8(t);
	}
	
	/**
	* [0E] JMP  pc = effective address
	*/
	private void jmp_di() {
		// JMP needs only the address, so it calls DIRECT rather than DIRBYTE and skips the memory
		// read.
		DIRECT();
		pc = ea;
	}
	
	/**
	* [0F] CLR
	*/
	private void clr_di() {
		DIRECT();
		// The byte at ea is read and discarded before zero is written, as in the other memory CLR
		// forms.
		READB(ea);
		WRITEB(ea, 0);
		CLR_NZVC();
		SEZ();
	}
	
	/**
	* [12] NOP
	*/
	private void nop() {
	}
	
	/**
	* [13] SYNC
	*/
	private void sync() {
		// First pass: mark SYNC as waiting with 0x20, clear the interrupt-seen bit 0x40, and step
		// pc back onto the opcode so the next execl runs SYNC again.
		if ((intr & 0x20) == 0) {
			intr |= 0x20;
			intr &= ~0x40;
			pc--;
			return;
		}
		// While waiting, pc is stepped back on each pass until exec sets 0x40, which it does
		// whenever the NMI, FIRQ or IRQ pending bit is set, masked or not.
		if ((intr & 0x40) == 0) {
			pc--;
			return;
		}
		// An interrupt was seen, so both wait bits are cleared and execution continues with the
		// next instruction.
		intr &= ~0x20;
		intr &= ~0x40;
	}
		
	/**
	* [16] LBRA
	*/
	private void lbra() {
		// The offset word is sign-extended, so 0xfffd becomes -3, and added to the pc that already
		// points past it.
		int op = IMMWORD();
		if (op > 32767) {
			op |= 0xffff0000;
		}
		pc += op;
	}
	
	/**
	* [17] LBSR
	*/
	private void lbsr() {
		int op = IMMWORD();
		if (op > 32767) {
			op |= 0xffff0000;
		}
		// The pushed address is pc after the two offset bytes, which is where RTS will return.
		PUSHWORD(pc);
		pc += op;
	}
	
	/**
	* [18] ASLCC
	*/
	private void aslcc() {
		// When Z is set, C is forced on first, so after the shift both N (from Z) and V (from C)
		// are set: cc 0x04 becomes 0x05, then 0x0a.
		if ((cc & 4) != 0) {
			cc |= 1;
		}
		// shift all flags left by one bit
		cc += cc;
		// Keeps bits 1 to 5 of the doubled value, so C in bit 0 ends clear and bits 6 and 7 are
		// cleared.
		cc &= 0x3e;
	}
	
	/**
	* [19] DAA
	*/
	private void daa() {
		int cf = 0;
		int msn = a & 0xf0;
		int lsn = a & 0xf;
		// Low-digit correction: add 6 when the low nibble is above 9 or the half-carry bit 0x20 is
		// set.
		if (lsn > 0x09 || ((cc & 0x20) != 0)) {
			cf |= 0x06;
		}
		// High-digit correction of 0x60 applies when the high nibble is above 0x80 and the low fix
		// carries into it, or when the high nibble is above 0x90 or C is set. For a = 0x9a, cf
		// becomes 0x66, t = 0x100, and A ends as 0x00 with Z and C set.
		if (msn > 0x80 && lsn > 0x09) {
			cf |= 0x60;
		}
		if (msn > 0x90 || ((cc & 0x01) != 0)) {
			cf |= 0x60;
		}
		int t = cf + a;
		CLR_NZV(); // keep carry from previous operation
		SET_NZ8(t & 0xff);
		SET_C8(t);
		a = t & 0xff;
	}
	
	/**
	* [1A] ORCC
	*/
	private void orcc() {
		int t = IMMBYTE();
		cc |= t;
	}
	
	/**
	* [1C] ANDCC
	*/
	private void andcc() {
		// Clears every cc bit that is 0 in the operand; opcode 0x38 is dispatched here too.
		int t = IMMBYTE();
		cc &= t;
	}
	
	/**
	* [1D] SEX
	*/
	private void sex() {
		// b is sign-extended, so 0x80 gives -128. d(int) keeps the low 16 bits, making D 0xff80,
		// and N is set from bit 15.
		int t = SIGNED(b);
		d(t);
		CLR_NZV();
		SET_NZ16(t);
	}
	
	/**
	* [1E] EXG
	*/
	private void exg() {
		int t1 = 0;
		int t2 = 0;
		int tb = IMMBYTE();
		// Both values are read before either is written, so the pair swaps. The high nibble names
		// the first register and the low nibble the second, so post-byte 0x89 swaps A and B.
		t1 = GETREG(tb >> 4);
		t2 = GETREG(tb & 0xf);
		SETREG(t2, tb >> 4);
		SETREG(t1, tb & 0xf);
	}
	
	/**
	* [1F] TFR
	*/
	private void tfr() {
		int t = 0;
		int tb = IMMBYTE();
		// High nibble is the source and low nibble the destination: post-byte 0x14 copies X into S
		// and, through SETREG, arms NMI.
		t = GETREG(tb >> 4);
		SETREG(t, tb & 0xf);
	}
	
	/**
	* [20] BRA
	*/
	private void bra() {
		int t = IMMBYTE();
		// Always taken, with the same offset arithmetic as BRANCH.
		pc += SIGNED(t);
	}
	
	/**
	* [21] BRN
	*/
	private void brn() {
		// Never taken; only the offset byte is skipped.
		pc++;
	}
	
	/**
	* [21] LBRN
	*/
	private void lbrn() {
		pc += 2;
	}
	
	/**
	* [22] BHI
	*/ 
	private void bhi() {
		// Taken when C (bit 0) and Z (bit 2) are both clear, the unsigned higher case after a
		// compare.
		BRANCH((cc & 0x05) == 0);
	}
	
	/**
	* [22] LBHI
	*/
	private void lbhi() {
		LBRANCH((cc & 0x05) == 0);
	}
	
	/**
	* [23] BLS
	*/
	private void bls() {
		// The mask result is nonzero when C or Z is set, and the int form of BRANCH treats that as
		// taken.
		BRANCH(cc & 0x05);
	}
	
	/**
	* [23] LBLS
	*/
	private void lbls() {
		LBRANCH(cc & 0x05);
	}
	
	/**
	* [24] BCC
	*/
	private void bcc() {
		// Taken when C is clear.
		BRANCH((cc & 0x01) == 0);
	}
	
	/**
	* [24] LBCC
	*/
	private void lbcc() {
		LBRANCH((cc & 0x01) == 0);
	}
	
	/**
	* [25] BCS
	*/
	private void bcs() {
		BRANCH(cc & 0x01);
	}
	
	/**
	* [25] LBCS
	*/
	private void lbcs() {
		LBRANCH(cc & 0x01);
	}
	
	/**
	* [26] BNE
	*/
	private void bne() {
		// Taken when Z is clear.
		BRANCH((cc & 0x04) == 0);
	}
	
	/**
	* [26] LBNE
	*/
	private void lbne() {
		LBRANCH((cc & 0x04) == 0);
	}
	
	/**
	* [27] BEQ
	*/
	private void beq() {
		BRANCH(cc & 0x04);
	}
	
	/**
	* [27] LBEQ
	*/
	private void lbeq() {
		LBRANCH(cc & 0x04);
	}
	
	/**
	* [28] BVC
	*/ 
	private void bvc() {
		BRANCH((cc & 0x02) == 0);
	}
	
	/**
	* [28] LBVC
	*/
	private void lbvc() {
		LBRANCH((cc & 0x02) == 0);
	}
	
	/**
	* [29] BVS
	*/
	private void bvs() {
		BRANCH(cc & 0x02);
	}
	
	/**
	* [29] LBVS
	*/
	private void lbvs() {
		LBRANCH(cc & 0x02);
	}
	
	/**
	* [2A] BPL
	*/
	private void bpl() {
		// Taken when N is clear.
		BRANCH((cc & 0x08) == 0);
	}
	
	/**
	* [2A] LBPL
	*/ 
	private void lbpl() {
		LBRANCH((cc & 0x08) == 0);
	}
	
	/**
	* [2B] BMI
	*/
	private void bmi() {
		BRANCH(cc & 0x08);
	}
	
	/**
	* [2B] LBMI
	*/
	private void lbmi() {
		LBRANCH(cc & 0x08);
	}
	
	/**
	* [2C] BGE
	*/
	private void bge() {
		// NXORV is 0 when N equals V, the signed greater-or-equal case.
		BRANCH(NXORV() == 0);
	}
	
	/**
	* [2C] LBGE
	*/
	private void lbge() {
		LBRANCH(NXORV() == 0);
	}
	
	/**
	* [2D] BLT
	*/
	private void blt() {
		BRANCH(NXORV());
	}
	
	/**
	* [2D] LBLT
	*/
	private void lblt() {
		LBRANCH(NXORV());
	}
	
	/**
	* [2E] BGT
	*/
	private void bgt() {
		// Signed greater-than: N equals V and Z is clear.
		BRANCH(NXORV() == 0 && ((cc & 4) == 0));
	}
	
	/**
	* [2E] LBGT
	*/
	private void lbgt() {
		LBRANCH(NXORV() == 0 && ((cc & 4) == 0));
	}
	
	/**
	* [2F] BLE
	*/
	private void ble() {
		// Signed less-or-equal: N differs from V, or Z is set.
		BRANCH((NXORV() != 0) || ((cc & 4) != 0));
	}
	
	/**
	* [2F] LBLE
	*/
	private void lble() {
		LBRANCH((NXORV() != 0) || ((cc & 4) != 0));
	}
	
	/**
	* [30] LEAX X = effective address
	*/
	private void leax() {
		// cpu_calc_ea set ea before dispatch, since cycles1 flags these opcodes as indexed, and
		// the mask clears bits that index arithmetic can carry above 16. LEAX and LEAY change only
		// Z.
		x = ea & 0xffff;
		CLR_Z();
		SET_Z(x);
	}

	/**
	* [31] LEAY Y = effective address
	*/
	private void leay() {
		y = ea & 0xffff;
		CLR_Z();
		SET_Z(y);
	}

	/**
	* [32] LEAS S = effective address
	*/
	private void leas() {
		// LEAS and LEAU change no flags.
		s = ea & 0xffff;
	}

	/**
	* [33] LEAU U = effective address
	*/
	private void leau() {
		u = ea & 0xffff;
	}

	/**
	* [34] PSHS
	*/
	private void pshs() {
		// Registers are pushed from bit 7 down, PC first and CC last, so CC ends at the lowest
		// address; each word adds two cycles and each byte one. An extra discarded read of the top
		// of S precedes every push, besides the one inside the push helper.
		int t = IMMBYTE();
		if ((t & 0x80) != 0) {
			READB(s);
			PUSHWORD(pc);
			cycle += 2;
		}
		if ((t & 0x40) != 0) {
			READB(s);
			PUSHWORD(u);
			cycle += 2;
		}
		if ((t & 0x20) != 0) {
			READB(s);
			PUSHWORD(y);
			cycle += 2;
		}
		if ((t & 0x10) != 0) {
			READB(s);
			PUSHWORD(x);
			cycle += 2;
		}
		if ((t & 0x08) != 0) {
			READB(s);
			PUSHBYTE(dp);
			cycle++;
		}
		if ((t & 0x04) != 0) {
			READB(s);
			PUSHBYTE(b);
			cycle++;
		}
		if ((t & 0x02) != 0) {
			READB(s);
			PUSHBYTE(a);
			cycle++;
		}
		if ((t & 0x01) != 0) {
			READB(s);
			PUSHBYTE(cc);
			cycle++;
		}
	}
	
	/**
	* [35] PULS
	*/
	private void puls() {
		int t = IMMBYTE();
		// Pulls run from bit 0 up, the reverse of PSHS, so a mask pushed with PSHS comes back into
		// the same registers: 0x06 pushes B then A, and pulls A then B.
		if ((t & 0x01) != 0) {
			cc = PULLBYTE();
			READB(s);
			cycle++;
		}
		if ((t & 0x02) != 0) {
			a = PULLBYTE();
			READB(s);
			cycle++;
		}
		if ((t & 0x04) != 0) {
			b = PULLBYTE();
			READB(s);
			cycle++;
		}
		if ((t & 0x08) != 0) {
			dp = PULLBYTE();
			READB(s);
			cycle++;
		}
		if ((t & 0x10) != 0) {
			x = PULLWORD();
			READB(s);
			cycle += 2;
		}
		if ((t & 0x20) != 0) {
			y = PULLWORD();
			READB(s);
			cycle += 2;
		}
		if ((t & 0x40) != 0) {
			u = PULLWORD();
			READB(s);
			cycle += 2;
		}
		if ((t & 0x80) != 0) {
			// Pulling PC makes PULS act as a return.
			pc = PULLWORD();
			READB(s);
			cycle += 2;
		}
	}

	/**
	* [36] PSHU
	*/
	private void pshu() {
		// Same order as PSHS, but bit 6 pushes S instead of U.
		int t = IMMBYTE();
		if ((t & 0x80) != 0) {
			READB(u);
			PSHUWORD(pc);
			cycle += 2;
		}
		if ((t & 0x40) != 0) {
			READB(u);
			PSHUWORD(s);
			cycle += 2;
		}
		if ((t & 0x20) != 0) {
			READB(u);
			PSHUWORD(y);
			cycle += 2;
		}
		if ((t & 0x10) != 0) {
			READB(u);
			PSHUWORD(x);
			cycle += 2;
		}
		if ((t & 0x08) != 0) {
			READB(u);
			PSHUBYTE(dp);
			cycle++;
		}
		if ((t & 0x04) != 0) {
			READB(u);
			PSHUBYTE(b);
			cycle++;
		}
		if ((t & 0x02) != 0) {
			READB(u);
			PSHUBYTE(a);
			cycle++;
		}
		if ((t & 0x01) != 0) {
			READB(u);
			PSHUBYTE(cc);
			cycle++;
		}
	}

	/**
	* [37] PULU
	*/
	private void pulu() {
		int t = IMMBYTE();
		// Same order as PULS, but bit 6 loads S from the U stack.
		if ((t & 0x01) != 0) {
			cc = PULUBYTE();
			READB(u);
			cycle++;
		}
		if ((t & 0x02) != 0) {
			a = PULUBYTE();
			READB(u);
			cycle++;
		}
		if ((t & 0x04) != 0) {
			b = PULUBYTE();
			READB(u);
			cycle++;
		}
		if ((t & 0x08) != 0) {
			dp = PULUBYTE();
			READB(u);
			cycle++;
		}
		if ((t & 0x10) != 0) {
			x = PULUWORD();
			READB(u);
			cycle += 2;
		}
		if ((t & 0x20) != 0) {
			y = PULUWORD();
			READB(u);
			cycle += 2;
		}
		if ((t & 0x40) != 0) {
			s = PULUWORD();
			READB(u);
			cycle += 2;
		}
		if ((t & 0x80) != 0) {
			pc = PULUWORD();
			READB(u);
			cycle += 2;
		}
	}
	
	/**
	* [39] RTS pc = PULLWORD()
	*/
	private void rts() {
		// Pulls the return address pushed by BSR, LBSR or JSR.
		pc = PULLWORD();
	}
	
	/**
	* [3A] ABX X = X + unsigned B
	*/
	private void abx() {
		// b is already within 8 bits. x wraps at 16 bits.
		x = (x + (b & 0xffff)) & 0xffff;
	}
	
	/**
	* [3B] RTI
	*/
	private void rti() {
		// The pulled cc decides the frame size. With E (bit 7) set, A, B, DP, X, Y and U follow in
		// the reverse of the interrupt push order and nine cycles are added; with E clear only PC
		// follows, matching the short FIRQ frame.
		cc = PULLBYTE();
		if ((cc & 0x80) != 0) { // E flag set?
			a = PULLBYTE();
			b = PULLBYTE();
			dp = PULLBYTE();
			x = PULLWORD();
			y = PULLWORD();
			u = PULLWORD();
			cycle += 9;
		}
		pc = PULLWORD();
	}
	
	/**
	* [3C] CWAI
	*/
	private void cwai() {
		// CWAI is a loop on intr. 0x80 means the wait has been entered, and 0x100 is set by
		// cpu_nmi, cpu_firq and cpu_irq when the interrupt is taken. The mask byte is applied to cc
		// only on the first pass.
		if ((intr & 0x80) == 0) { // entering CWAI state?
			// First pass: apply the mask byte to cc, enter the wait, and step pc back over the
			// opcode and mask byte so the next step runs CWAI again.
			int t = IMMBYTE();
			cc &= t;
			intr |= 0x80;
			intr &= ~0x100;
			pc -= 2;
			return;
		}
		if ((intr & 0x100) == 0) {
			// No interrupt has been taken yet. pc goes back onto the opcode, so the next execl
			// re-enters here without reading the mask again.
			pc--;
			return;
		}
		// Released: both bits are cleared and pc steps past the mask byte to the following
		// instruction.
		intr &= ~0x80;
		intr &= ~0x100;
		pc++;
	}
	
	/**
	* [3D] MUL
	*/
	private void mul() {
		// Both operands are below 0x100, so the product fits in 16 bits (0xff * 0xff = 0xfe01). C
		// copies bit 7 of the product, so 0x10 * 0x08 = 0x80 sets C.
		int t = a * b;
		CLR_ZC();
		SET_Z16(t);
		if ((t & 0x80) != 0) {
			SEC();
		}
		d(t);
	}
	
	/**
	* [3E] RST
	*/
	private void rst() {
		// Opcode 0x3e runs the full reset path, clearing registers and intr and reloading pc from
		// the reset vector.
		cpu_reset();
	}
	
	/**
	* [3F] SWI
	*/
	private void swi() {
		// E is set before stacking so the saved cc tells RTI to pull the full frame, and after
		// stacking 0x50 masks both FIRQ and IRQ. RTI pulls the push order PC, U, Y, X, DP, B, A,
		// CC in reverse.
		cc |= 0x80;
		PUSHWORD(pc);
		PUSHWORD(u);
		PUSHWORD(y);
		PUSHWORD(x);
		PUSHBYTE(dp);
		PUSHBYTE(b);
		PUSHBYTE(a);
		PUSHBYTE(cc);
		cc |= 0x50;
		pc = READW(0xfffa);
	}
	
	/*
	* [10 3F] SWI2
	*/
	private void swi2() {
		// Same frame as SWI but with vector 0xfff4, and cc is not masked afterwards.
		cc |= 0x80;
		PUSHWORD(pc);
		PUSHWORD(u);
		PUSHWORD(y);
		PUSHWORD(x);
		PUSHBYTE(dp);
		PUSHBYTE(b);
		PUSHBYTE(a);
		PUSHBYTE(cc);
		pc = READW(0xfff4);
	}
	
	/**
	* [11 3F] SWI3
	*/
	private void swi3() {
		// Same as SWI2 but with vector 0xfff2.
		cc |= 0x80;
		PUSHWORD(pc);
		PUSHWORD(u);
		PUSHWORD(y);
		PUSHWORD(x);
		PUSHBYTE(dp);
		PUSHBYTE(b);
		PUSHBYTE(a);
		PUSHBYTE(cc);
		pc = READW(0xfff2);
	}
	
	/**
	* [40] NEGA
	*/
	private void nega() {
		// Same NEG arithmetic as neg_di, with the result masked back to 8 bits for A.
		int r = -a;
		CLR_NZVC();
		SET_FLAGS8(0, a, r);
		a = r & 0xff;
	}
	
	/**
	* [42] NGCA (approx.)
	*/
	private void ngca() {
		// Carry set selects COMA and carry clear selects NEGA.
		if ((cc & 1) != 0) {
			coma();
		} else {
			nega();
		}
	}
	
	/**
	* [43] COMA
	*/
	private void coma() {
		// Complement within 8 bits; C always set.
		a = (~a & 0xff);
		CLR_NZV();
		SET_NZ8(a);
		SEC();
	}
	
	/**
	* [44] LSRA
	*/
	private void lsra() {
		CLR_NZC();
		cc |= (a & 1);
		// A is within 0..255, so the shift cannot leave bit 7 set and N stays clear.
		a >>= 1;
		SET_Z8(a);
	}
	
	/**
	* [46] RORA
	*/
	private void rora() {
		// Old carry is captured before CLR_NZC, as in ror_di.
		int r = ((cc & 1) << 7);
		CLR_NZC();
		cc |= (a & 1);
		r |= (a >> 1);
		SET_NZ8(r);
		a = r;
	}
	
	/**
	* [47] ASRA
	*/
	private void asra() {
		CLR_NZC();
		cc |= (a & 1);
		a >>= 1;
		// Bit 7 is copied back from bit 6 after the shift to keep the sign.
		a |= (a & 0x40) << 1;
		SET_NZ8(a);
	}
	
	/**
	* [48] ASLA
	*/
	private void asla() {
		int r = a << 1;
		CLR_NZVC();
		// Flags come from the unmasked r, so bit 8 still gives C before A is masked.
		SET_FLAGS8(a, a, r);
		a = r & 0xff;
	}
	
	/**
	* [49] ROLA
	*/
	private void rola() {
		int t = a;
		// Old carry is read before CLR_NZVC clears it.
		int r = (cc & 1);
		r |= (t << 1);
		CLR_NZVC();
		SET_FLAGS8(t, t, r);
		a = r & 0xff;
	}
	
	/**
	* [4A] DECA
	*/
	private void deca() {
		// Masked to 8 bits at once, so 0x00 becomes 0xff and the table gives N, while 0x80 becomes
		// 0x7f and gives V.
		a = (a - 1) & 0xff;
		CLR_NZV();
		SET_FLAGS8D(a);
	}
	
	/**
	* [4B] DCCA (approx.)
	*/
	private void dcca() {
		a = (a - 1) & 0xff;
		CLR_NZVC();
		SET_FLAGS8D(a);
		// Carry is set whenever A is nonzero after the decrement.
		if (a != 0) {
			SEC();
		}
	}
	
	/**
	* [4C] INCA
	*/
	private void inca() {
		// 0xff wraps to 0x00 and sets Z; 0x7f becomes 0x80 and sets N and V.
		a = (a + 1) & 0xff;
		CLR_NZV();
		SET_FLAGS8I(a);
	}
	
	/**
	* [4D] TSTA
	*/
	private void tsta() {
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [4E] CLCA
	*/
	private void clca() {
		// Unlike CLRA, this keeps C, because CLR_NZV leaves bit 0 alone.
		a = 0;
		CLR_NZV();
		SEZ();
	}
	
	/**
	* [4F] CLRA
	*/
	private void clra() {
		a = 0;
		CLR_NZVC();
		SEZ();
	}
	
	/**
	* [50] NEGB
	*/
	private void negb() {
		// B-register form of nega with the same 0 - b arithmetic.
		int r = -b;
		CLR_NZVC();
		SET_FLAGS8(0, b, r);
		b = r & 0xff;
	}
	
	/**
	* [52] NGCB (approx.)
	*/
	private void ngcb() {
		if ((cc & 1) != 0) {
			comb();
		} else {
			negb();
		}
	}
	
	/**
	* [53] COMB
	*/
	private void comb() {
		b = (~b & 0xff);
		CLR_NZV();
		SET_NZ8(b);
		SEC();
	}
	
	/**
	* [54] LSRB
	*/
	private void lsrb() {
		CLR_NZC();
		cc |= (b & 1);
		b >>= 1;
		SET_Z8(b);
	}

	/**
	* [56] RORB
	*/
	private void rorb() {
		// Old carry is captured before CLR_NZC, so it enters bit 7 of B.
		int r = ((cc & 1) << 7);
		CLR_NZC();
		cc |= (b & 1);
		r |= (b >> 1);
		SET_NZ8(r);
		b = r;
	}
	
	/**
	* [57] ASRB
	*/
	private void asrb() {
		CLR_NZC();
		cc |= (b & 1);
		b >>= 1;
		// Restores the sign bit from bit 6 after the shift, as in asra.
		b |= (b & 0x40) << 1;
		SET_NZ8(b);
	}
	
	/**
	* [58] ASLB
	*/
	private void aslb() {
		int r = b << 1;
		CLR_NZVC();
		SET_FLAGS8(b, b, r);
		b = r & 0xff;
	}
	
	/**
	* [59] ROLB
	*/
	private void rolb() {
		int t = b;
		int r = (cc & 1);
		r |= (t << 1);
		CLR_NZVC();
		SET_FLAGS8(t, t, r);
		b = r & 0xff;
	}
	
	/**
	* [5A] DECB
	*/
	private void decb() {
		// Masked at once, so B wraps from 0x00 to 0xff.
		b = (b - 1) & 0xff;
		CLR_NZV();
		SET_FLAGS8D(b);
	}
	
	/**
	* [5B] DCCB (approx.)
	*/
	private void dccb() {
		b = (b - 1) & 0xff;
		CLR_NZVC();
		SET_FLAGS8D(b);
		// Carry is set whenever B is nonzero after the decrement.
		if (b != 0) {
			SEC();
		}
	}
	
	/**
	* [5C] INCB
	*/
	private void incb() {
		b = (b + 1) & 0xff;
		CLR_NZV();
		SET_FLAGS8I(b);
	}
	
	/**
	* [5D] TSTB
	*/
	private void tstb() {
		CLR_NZV();
		SET_NZ8(b);
	}
	
	/**
	* [5E] CLCB (approx.)
	*/
	private void clcb() {
		// Keeps C, unlike CLRB.
		b = 0;
		CLR_NZV();
		SEZ();
	}
	
	/**
	* [5F] CLRB
	*/
	private void clrb() {
		b = 0;
		CLR_NZVC();
		SEZ();
	}
	
	/**
	* [60] NEG
	*/
	private void neg_ix() {
		// ea comes from cpu_calc_ea, which execl runs before dispatch because cycles1 marks this
		// opcode indexed, so the indexed handlers read and write there without fetching operands
		// themselves.
		int t = READB(ea);
		int r = -t;
		CLR_NZVC();
		SET_FLAGS8(0, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [62] NGC (approx.)
	*/
	private void ngc_ix() {
		// Same carry-based choice as ngc_di, on the indexed address.
		if ((cc & 1) != 0) {
			com_ix();
		} else {
			neg_ix();
		}
	}
	
	/**
	* [63] COM
	*/
	private void com_ix() {
		int t = READB(ea);
		t = (~t & 0xff);
		CLR_NZV();
		SET_NZ8(t);
		SEC();
		WRITEB(ea, t);
	}
	
	/**
	* [64] LSR
	*/
	private void lsr_ix() {
		int t = READB(ea);
		CLR_NZC();
		cc |= (t & 1);
		t >>= 1;
		SET_Z8(t);
		WRITEB(ea, t);
	}
	
	/**
	* [66] ROR
	*/
	private void ror_ix() {
		int t = READB(ea);
		int r = ((cc & 1) << 7);
		CLR_NZC();
		cc |= (t & 1);
		r |= (t >> 1);
		SET_NZ8(r);
		WRITEB(ea, r);
	}
	
	/**
	* [67] ASR
	*/
	private void asr_ix() {
		int t = READB(ea);
		CLR_NZC();
		cc |= (t & 1);
		t >>= 1;
		t |= (t & 0x40) << 1;
		SET_NZ8(t);
		WRITEB(ea, t);
	}
	
	/**
	* [68] ASL
	*/
	private void asl_ix() {
		int t = READB(ea);
		int r = t << 1;
		CLR_NZVC();
		SET_FLAGS8(t, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [69] ROL
	*/
	private void rol_ix() {
		int t = READB(ea);
		int r = (cc & 1);
		r |= (t << 1);
		CLR_NZVC();
		SET_FLAGS8(t, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [6A] DEC
	*/
	private void dec_ix() {
		// READB returns a byte, and subtracting one can give -1; the table lookup masks that to
		// 0xff.
		int t = READB(ea) - 1;
		CLR_NZV();
		SET_FLAGS8D(t);
		WRITEB(ea, t);
	}
	
	/**
	* [6B] DCC (approx.)
	*/
	private void dcc_ix() {
		int t = READB(ea) - 1;
		CLR_NZVC();
		SET_FLAGS8D(t);
		WRITEB(ea, t);
		// t is -1 rather than 0xff when the byte was 0, and since that is nonzero, C is set.
		if (t != 0) {
			SEC();
		}
	}
	
	/**
	* [6C] INC
	*/
	private void inc_ix() {
		// 0xff + 1 gives 0x100, which the flag table reads as 0 and flags with Z.
		int t = READB(ea) + 1;
		CLR_NZV();
		SET_FLAGS8I(t);
		WRITEB(ea, t);
	}
	
	/**
	* [6D] TST
	*/
	private void tst_ix() {
		int t = READB(ea);
		CLR_NZV();
		SET_NZ8(t);
	}
	
	/**
	* [6E] JMP pc = effective address
	*/
	private void jmp_ix() {
		// ea may already be the pointer fetched by an indirect post-byte mode.
		pc = ea;
	}
	
	/**
	* [6F] CLR
	*/
	private void clr_ix() {
		// Dummy read before the write, as in clr_di.
		READB(ea);
		WRITEB(ea, 0);
		CLR_NZVC();
		SEZ();
	}
	
	/**
	* [70] NEG
	*/
	private void neg_ex() {
		// EXTBYTE leaves ea on the operand address, so the result is written back there.
		int t = EXTBYTE();
		int r = -t;
		CLR_NZVC();
		SET_FLAGS8(0, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [72] NGC (approx.)
	*/
	private void ngc_ex() {
		if ((cc & 1) != 0) {
			com_ex();
		} else {
			neg_ex();
		}
	}
	
	/**
	* [73] COM
	*/
	private void com_ex() {
		int t = EXTBYTE();
		// XOR with 0xff gives the same 8-bit complement as ~t & 0xff for a byte.
		t ^= 0xff;
		CLR_NZV();
		SET_NZ8(t);
		SEC();
		WRITEB(ea, t);
	}
	
	/**
	* [74] LSR
	*/
	private void lsr_ex() {
		int t = EXTBYTE();
		CLR_NZC();
		cc |= (t & 1);
		t >>= 1;
		SET_Z8(t);
		WRITEB(ea, t);
	}
	
	/**
	* [76] ROR
	*/
	private void ror_ex() {
		int t = EXTBYTE();
		int r = ((cc & 1) << 7);
		CLR_NZC();
		// The carry is captured into r before CLR_NZC, and bit 0 then becomes the new carry.
		cc |= (t & 1);
		r |= (t >> 1);
		SET_NZ8(r);
		WRITEB(ea, r);
	}
	
	/**
	* [77] ASR
	*/
	private void asr_ex() {
		int t = EXTBYTE();
		CLR_NZC();
		cc |= (t & 1);
		t >>= 1;
		t |= (t & 0x40) << 1;
		SET_NZ8(t);
		WRITEB(ea, t);
	}
	
	/**
	* [78] ASL
	*/
	private void asl_ex() {
		int t = EXTBYTE();
		int r = t << 1;
		CLR_NZVC();
		SET_FLAGS8(t, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [79] ROL
	*/
	private void rol_ex() {
		int t = EXTBYTE();
		int r = (cc & 1);
		r |= (t << 1);
		CLR_NZVC();
		SET_FLAGS8(t, t, r);
		WRITEB(ea, r);
	}
	
	/**
	* [7A] DEC
	*/
	private void dec_ex() {
		int t = EXTBYTE();
		t--;
		CLR_NZV();
		SET_FLAGS8D(t);
		WRITEB(ea, t);
	}
	
	/**
	* [7B] DCC (approx.)
	*/
	private void dcc_ex() {
		int t = EXTBYTE();
		t--;
		CLR_NZVC();
		SET_FLAGS8D(t);
		WRITEB(ea, t);
		if (t != 0) {
			SEC();
		}
	}
	
	/**
	* [7C] INC
	*/
	private void inc_ex() {
		int t = EXTBYTE();
		t++;
		CLR_NZV();
		SET_FLAGS8I(t);
		WRITEB(ea, t);
	}
	
	/**
	* [7D] TST
	*/
	private void tst_ex() {
		int t = EXTBYTE();
		CLR_NZV();
		SET_NZ8(t);
	}
	
	/*
	* [7E] JMP
	*/
	private void jmp_ex() {
		// EXTENDED alone is enough, since the jump needs the address and not a read.
		EXTENDED();
		pc = ea; // pc = effective address
	}
	
	/**
	* [7F] CLR
	*/
	private void clr_ex() {
		EXTENDED();
		// The read result is discarded and zero is written to the same address.
		READB(ea);
		WRITEB(ea, 0);
		CLR_NZVC();
		SEZ();
	}
	
	/**
	* [80] SUBA
	*/
	private void suba_im() {
		int t = IMMBYTE();
		// The subtraction stays unmasked until the end so SET_FLAGS8 can see the borrow in bit 8:
		// 0x00 - 0x01 = -1 sets N and C, and A becomes 0xff.
		int r = a - t;
		CLR_NZVC();
		SET_FLAGS8(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [81] CMPA
	*/
	private void cmpa_im() {
		int t = IMMBYTE();
		// Same as SUBA, but A is not written and only the flags remain.
		int r = a - t;
		CLR_NZVC();
		SET_FLAGS8(a, t, r);
	}
	
	/**
	* [82] SBCA
	*/
	private void sbca_im() {
		int t = IMMBYTE();
		// The carry from cc is subtracted as a borrow; C is cleared only after r is formed.
		int r = a - t - (cc & 1);
		CLR_NZVC();
		SET_FLAGS8(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [83] SUBD
	*/
	private void subd_im() {
		int t = IMMWORD();
		// IMMWORD already returns a 16-bit value, and the mask keeps t in range for SET_FLAGS16.
		t &= 0xffff;
		int r = d() - t;
		CLR_NZVC();
		// d() is read again for the flags before d(r) overwrites A and B, so the flags see the old
		// D; d(r) then keeps the low 16 bits.
		SET_FLAGS16(d(), t, r);
		d(r);
	}
	
	/**
	* [83] CMPD
	*/
	private void cmpd_im() {
		int t = IMMWORD();
		t &= 0xffff;
		int r = d() - t;
		CLR_NZVC();
		SET_FLAGS16(d(), t, r);
	}
	
	/**
	* [83] CMPU
	*/
	private void cmpu_im() {
		// The local b holds the operand word and hides the B accumulator field within this method.
		int b = IMMWORD();
		b &= 0xffff;
        int r = u - b;
        CLR_NZVC();
        SET_FLAGS16(u, b, r);
	}
	
	/**
	* [84] ANDA
	*/
	private void anda_im() {
		int t = IMMBYTE();
		a &= t;
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [85] BITA
	*/
	private void bita_im() {
		int t = IMMBYTE();
		// Like ANDA, but the result only sets flags and A stays unchanged.
		int r = a & t;
		CLR_NZV();
		SET_NZ8(r);
	}
	
	/**
	* [86] LDA
	*/
	private void lda_im() {
		// IMMBYTE yields 0..255, so A needs no mask.
		a = IMMBYTE();
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [87] FLAG8_IM
	*/
	private void flag8_im() {
		// The operand byte is consumed so pc lands on the next opcode. Its value is ignored: N, Z
		// and V are cleared and N is then set.
		IMMBYTE();
		CLR_NZV();
		cc |= 8;
	}
	
	/**
	* [88] EORA
	*/
	private void eora_im() {
		int t = IMMBYTE();
		a ^= t;
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [89] ADCA
	*/
	private void adca_im() {
		int t = IMMBYTE();
		// The carry from cc is added in, and H comes from a, t and the unmasked r before A is
		// updated.
		int r = a + t + (cc & 1);
		CLR_HNZVC();
		SET_FLAGS8(a, t, r);
		SET_H(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [8A] ORA
	*/
	private void ora_im() {
		int t = IMMBYTE();
		a |= t;
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [8B] ADDA
	*/
	private void adda_im() {
		int t = IMMBYTE();
		// For 0x7f + 0x01 the result 0x80 sets N, V and H but not C.
		int r = a + t;
		CLR_HNZVC();
		SET_FLAGS8(a, t, r);
		SET_H(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [8C] CMPX
	*/
	private void cmpx_im() {
		int b = IMMWORD();
		b &= 0xffff;
		// The local d copies X and the local b holds the operand word, hiding the method d() and
		// the B field here.
		int d = x;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [8C] CMPY
	*/
	private void cmpy_im() {
		int b = IMMWORD();
		b &= 0xffff;
		int d = y;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [8C] CMPS
	*/
	private void cmps_im() {
		int b = IMMWORD();
		b &= 0xffff;
		int d = s;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [8D] BSR push short branch address then pc += signed immediate byte
	*/
	private void bsr() {
		// The offset is read before the push, so the saved pc is the address after the offset
		// byte.
		int t = IMMBYTE();
		PUSHWORD(pc);
		pc += SIGNED(t);
	}
	
	/**
	* [8E] LDX
	*/
	private void ldx_im() {
		// IMMWORD gives 0..0xffff, so X needs no mask; N comes from bit 15.
		x = IMMWORD();
		CLR_NZV();
		SET_NZ16(x);
	}
	
	/**
	* [8E] LDY
	*/
	private void ldy_im() {
		y = IMMWORD();
		CLR_NZV();
		SET_NZ16(y);
	}

	/**
	* [8F] FLAG16_IM
	*/
	private void flag16_im() {
		// Two operand bytes are consumed and ignored; only N is set.
		IMMWORD();
		CLR_NZV();
		cc |= 8;
	}
	
	/**
	* [8F] STY immediate; does nothing
	*/
	private void sty_im() {
	}
	
	/**
	* [90] SUBA
	*/
	private void suba_di() {
		int t = DIRBYTE();
		// Direct-page form of SUBA, with the same borrow handling in bit 8.
		int r = a - t;
		CLR_NZVC();
		SET_FLAGS8(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [91] CMPA
	*/
	private void cmpa_di() {
		int t = DIRBYTE();
		int r = a - t;
		CLR_NZVC();
		SET_FLAGS8(a, t, r);
	}

	/**
	* [92] SBCA
	*/
	private void sbca_di() {
		int t = DIRBYTE();
		// The carry is subtracted as a borrow before the flags are cleared.
		int r = a - t - (cc & 1);
		CLR_NZVC();
		SET_FLAGS8(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [93] SUBD
	*/
	private void subd_di() {
		int b = DIRWORD();
		b &= 0xffff;
		// The flags are computed from the old D before d(r) stores the difference.
		int r = d() - b;
		CLR_NZVC();
		SET_FLAGS16(d(), b, r);
		d(r);
	}
	
	/**
	* [93] CMPD
	*/
	private void cmpd_di() {
		int b = DIRWORD();
		b &= 0xffff;
		int r = d() - b;
		CLR_NZVC();
		SET_FLAGS16(d(), b, r);
	}
	
	/**
	* [93] CMPU
	*/
	private void cmpu_di() {
		// The local b is the operand word, not the B accumulator.
		int b = DIRWORD();
		b &= 0xffff;
        int r = u - b;
        CLR_NZVC();
        SET_FLAGS16(u, b, r);
	}
	
	/**
	* [94] ANDA
	*/
	private void anda_di() {
		int t = DIRBYTE();
		a &= t;
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [95] BITA
	*/
	private void bita_di() {
        int t = DIRBYTE();
        int r = a & t;
        CLR_NZV();
        SET_NZ8(r);
	}
	
	/**
	* [96] LDA
	*/
	private void lda_di() {
		a = DIRBYTE();
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [97] STA
	*/
	private void sta_di() {
		// The flags come from A before the address is formed; DIRECT then reads the operand byte,
		// and A is stored.
		CLR_NZV();
		SET_NZ8(a);
		DIRECT();
		WRITEB(ea, a);
	}
	
	/** 
	* [98] EORA
	*/
	private void eora_di() {
		int t = DIRBYTE();
		a ^= t;
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [99] ADCA
	*/
	private void adca_di() {
        int t = DIRBYTE();
        // The carry is added in, and H is recomputed from the unmasked sum.
        int r = a + t + (cc & 1);
        CLR_HNZVC();
        SET_FLAGS8(a, t, r);
        SET_H(a, t, r);
        a = r & 0xff;
	}
	
	/**
	* [9A] ORA
	*/
	private void ora_di() {
        int t = DIRBYTE();
        a |= t;
        CLR_NZV();
        SET_NZ8(a);
	}

	/**
	* [9B] ADDA
	*/
	private void adda_di() {
		int t = DIRBYTE();
		int r = a + t;
		CLR_HNZVC();
		SET_FLAGS8(a, t, r);
		SET_H(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [9C] CMPX
	*/
	private void cmpx_di() {
		// The local b is the operand word and the local d holds X.
		int b = DIRWORD();
		b &= 0xffff;
		int d = x;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [9C] CMPY
	*/
	private void cmpy_di() {
		int b = DIRWORD();
		b &= 0xffff;
		int d = y;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [9C] CMPS
	*/
	private void cmps_di() {
		int b = DIRWORD();
		b &= 0xffff;
		int d = s;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [9D] JSR pc = effective address with short return address push
	*/
	private void jsr_di() {
		// DIRECT consumes the operand first, so the pushed pc is the return address after it.
		DIRECT();
		PUSHWORD(pc);
		pc = ea;
	}

	/**
	* [9E] LDX
	*/
	private void ldx_di() {
		// DIRWORD reads the big-endian word at dp:operand.
		x = DIRWORD();
		CLR_NZV();
		SET_NZ16(x);
	}
	
	/**
	* [9E] LDY
	*/
	private void ldy_di() {
		y = DIRWORD();
		CLR_NZV();
		SET_NZ16(y);
	}

	/**
	* [9F] STX
	*/
	private void stx_di() {
		// N and Z follow the stored 16-bit value, and V is cleared.
		CLR_NZV();
		SET_NZ16(x);
		DIRECT();
		WRITEW(ea, x);
	}

	/**
	* [9F] STY
	*/
	private void sty_di() {
		CLR_NZV();
		SET_NZ16(y);
		DIRECT();
		WRITEW(ea, y);
	}

	/**
	* [A0] SUBA
	*/
	private void suba_ix() {
        int t = READB(ea);
        int r = a - t;
        CLR_NZVC();
        SET_FLAGS8(a, t, r);
        a = r & 0xff;
	}
	
	/**
	* [A1] CMPA
	*/
	private void cmpa_ix() {
        int t = READB(ea);
        int r = a - t;
        CLR_NZVC();
        SET_FLAGS8(a, t, r);
	}
	
	/**
	* [A2] SBCA
	*/
	private void sbca_ix() {
		int t = READB(ea);
		int r = a - t - (cc & 1);
		CLR_NZVC();
		SET_FLAGS8(a, t, r);
		a = r & 0xff;
	}
	
	/*
	* [A3] SUBD
	*/
	private void subd_ix() {
		// The word at ea is masked to 16 bits before the 16-bit subtraction.
		int t = READW(ea);
		t &= 0xffff;
		int r = d() - t;
		CLR_NZVC();
		SET_FLAGS16(d(), t, r);
		d(r);
	}
	
	/**
	* [A3] CMPD
	*/
	private void cmpd_ix() {
		int t = READW(ea);
		t &= 0xffff;
		int r = d() - t;
		CLR_NZVC();
		SET_FLAGS16(d(), t, r);
	}
	
	/**
	* [A3] CMPU
	*/
	private void cmpu_ix() {
        int t = READW(ea);
        t &= 0xffff;
        int r = u - t;
        CLR_NZVC();
        SET_FLAGS16(u, t, r);
	}
	
	/**
	* [A4] ANDA
	*/
	private void anda_ix() {
        // The byte at ea is ANDed into A, and C is kept.
        a &= READB(ea);
        CLR_NZV();
        SET_NZ8(a);
	}
	
	/**
	* [A5] BITA
	*/
	private void bita_ix() {
        int r = a & READB(ea);
        CLR_NZV();
        SET_NZ8(r);
	}
	
	/**
	* [A6] LDA
	*/
	private void lda_ix() {
		a = READB(ea);
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [A7] STA
	*/
	private void sta_ix() {
		CLR_NZV();
		// The flags come from A, and the store uses the ea set by cpu_calc_ea.
		SET_NZ8(a);
		WRITEB(ea, a);
	}
	
	/**
	* [A8] EORA
	*/
	private void eora_ix() {
		a ^= READB(ea);
		CLR_NZV();
		SET_NZ8(a);
	}

	/**
	* [A9] ADCA
	*/
	private void adca_ix() {
        int t = READB(ea);
        int r = a + t + (cc & 1);
        CLR_HNZVC();
        SET_FLAGS8(a, t, r);
        SET_H(a, t, r);
        a = r & 0xff;
	}

	/**
	* [AA] ORA
	*/
	private void ora_ix() {
        a |= READB(ea);
        CLR_NZV();
        SET_NZ8(a);
	}
	
	/**
	* [AB] ADDA
	*/
	private void adda_ix() {
		int t = READB(ea);
		int r = a + t;
		CLR_HNZVC();
		SET_FLAGS8(a, t, r);
		SET_H(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [AC] CMPX
	*/
	private void cmpx_ix() {
		// The word at ea is compared with X; only the flags change.
		int t = READW(ea);
		t &= 0xffff;
		int r = x - t;
		CLR_NZVC();
		SET_FLAGS16(x, t, r);
	}

	/**
	* [AC] CMPY
	*/
	private void cmpy_ix() {
		int t = READW(ea);
		t &= 0xffff;
		int r = y - t;
		CLR_NZVC();
		SET_FLAGS16(y, t, r);
	}
	
	/**
	* [AC] CMPS
	*/
	private void cmps_ix() {
		int t = READW(ea);
		t &= 0xffff;
		int r = s - t;
		CLR_NZVC();
		SET_FLAGS16(s, t, r);
	}
	
	/**
	* [AD] JSR pc = effective address with short return address push
	*/
	private void jsr_ix() {
		// cpu_calc_ea already consumed the post-byte and any offset, so pc is the return address
		// when pushed.
		PUSHWORD(pc);
		pc = ea;
	}
	
	/**
	* [AE] LDX
	*/
	private void ldx_ix() {
		// The word at ea is loaded into X, with N taken from bit 15.
		x = READW(ea);
		CLR_NZV();
		SET_NZ16(x);
	}
	
	/**
	* [AE] LDY
	*/
	private void ldy_ix() {
		y = READW(ea);
		CLR_NZV();
		SET_NZ16(y);
	}

	/**
	* [AF] STX
	*/
	private void stx_ix() {
		CLR_NZV();
		SET_NZ16(x);
		WRITEW(ea, x);
	}

	/**
	* [AF] STY
	*/
	private void sty_ix() {
		CLR_NZV();
		SET_NZ16(y);
		WRITEW(ea, y);
	}

	/**
	* [B0] SUBA
	*/
	private void suba_ex() {
        int t = EXTBYTE();
        int r = a - t;
        CLR_NZVC();
        SET_FLAGS8(a, t, r);
        a = r & 0xff;
	}
	
	/**
	* [B1] CMPA
	*/ 
	private void cmpa_ex() {
        int t = EXTBYTE();
        int r = a - t;
        CLR_NZVC();
        SET_FLAGS8(a, t, r);
	}

	/**
	* [B2] SBCA
	*/
	private void sbca_ex() {
        int t = EXTBYTE();
        int r = a - t - (cc & 1);
        CLR_NZVC();
        SET_FLAGS8(a, t, r);
        a = r & 0xff;
	}
	
	/**
	* [B3] SUBD
	*/
	private void subd_ex() {
		// The extended-address word is masked and subtracted from D, with the flags taken from the
		// old D.
		int t = EXTWORD();
		t &= 0xffff;
		int r = d() - t;
		CLR_NZVC();
		SET_FLAGS16(d(), t, r);
		d(r);
	}
	
	/**
	* [B3] CMPD
	*/
	private void cmpd_ex() {
		int t = EXTWORD();
		t &= 0xffff;
		int r = d() - t;
		CLR_NZVC();
		SET_FLAGS16(d(), t, r);
	}
	
	/**
	* [B3] CMPU
	*/
	private void cmpu_ex() {
        int b = EXTWORD();
        b &= 0xffff;
        int r = u - b;
        CLR_NZVC();
        SET_FLAGS16(u, b, r);
	}
	
	/**
	* [B4] ANDA
	*/
	private void anda_ex() {
		int t = EXTBYTE();
		a &= t;
		CLR_NZV();
		SET_NZ8(a);
	}

	/**
	* [B5] BITA
	*/
	private void bita_ex() {
		int t = EXTBYTE();
		int r = a & t;
		CLR_NZV();
		SET_NZ8(r);
	}

	/**
	* [B6] LDA
	*/
	private void lda_ex() {
		a = EXTBYTE();
		CLR_NZV();
		SET_NZ8(a);
	}

	/**
	* [B7] STA
	*/
	private void sta_ex() {
		CLR_NZV();
		SET_NZ8(a);
		// EXTENDED consumes only the address word, since the store needs no read.
		EXTENDED();
		WRITEB(ea, a);
	}

	/**
	* [B8] EORA
	*/
	private void eora_ex() {
		int t = EXTBYTE();
		a ^= t;
		CLR_NZV();
		SET_NZ8(a);
	}
	
	/**
	* [B9] ADCA
	*/
	private void adca_ex() {
		int t = EXTBYTE();
		int r = a + t + (cc & 1);
		CLR_HNZVC();
		SET_FLAGS8(a, t, r);
		SET_H(a, t, r);
		a = r & 0xff;
	}

	/**
	* [BA] ORA
	*/
	private void ora_ex() {
		int t = EXTBYTE();
		a |= t;
		CLR_NZV();
		SET_NZ8(a);
	}

	/**
	* [BB] ADDA
	*/
	private void adda_ex() {
		int t = EXTBYTE();
		int r = a + t;
		CLR_HNZVC();
		SET_FLAGS8(a, t, r);
		SET_H(a, t, r);
		a = r & 0xff;
	}
	
	/**
	* [BC] CMPX
	*/
	private void cmpx_ex() {
		// The local b is the operand word and the local d holds X.
		int b = EXTWORD();
		b &= 0xffff;
		int d = x;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [BC] CMPY
	*/
	private void cmpy_ex() {
		int b = EXTWORD();
		b &= 0xffff;
		int d = y;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [BC] CMPS
	*/
	private void cmps_ex() {
		int b = EXTWORD();
		b &= 0xffff;
		int d = s;
		int r = d - b;
		CLR_NZVC();
		SET_FLAGS16(d, b, r);
	}
	
	/**
	* [BD] JSR
	*/
	private void jsr_ex() {
		// The address word is consumed before the push, so the saved pc points past the
		// instruction.
		EXTENDED();
		PUSHWORD(pc);
		pc = ea;
	}
	
	/**
	* [BE] LDX
	*/
	private void ldx_ex() {
		x = EXTWORD();
		CLR_NZV();
		SET_NZ16(x);
	}
	
	/**
	* [BE] LDY
	*/
	private void ldy_ex() {
		y = EXTWORD();
		CLR_NZV();
		SET_NZ16(y);
	}

	/**
	* [BF] STX
	*/
	private void stx_ex() {
		CLR_NZV();
		SET_NZ16(x);
		// The flags are set from X before the address is read and the word stored.
		EXTENDED();
		WRITEW(ea, x);
	}

	/**
	* [BF] STY
	*/
	private void sty_ex() {
		CLR_NZV();
		SET_NZ16(y);
		EXTENDED();
		WRITEW(ea,y);
	}
	
	/**
	* [C0] SUBB
	*/
	private void subb_im() {
        int t = IMMBYTE();
        // Same borrow handling as SUBA, on B.
        int r = b - t;
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
        b = r & 0xff;
	}
	
	/**
	* [C1] CMPB
	*/
	private void cmpb_im() {
        int t = IMMBYTE();
        int r = b - t;
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
	}
	
	/**
	* [C2] SBCB
	*/
	private void sbcb_im() {
        int t = IMMBYTE();
        // The carry is subtracted as a borrow from B.
        int r = b - t - (cc & 1);
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
        b = r & 0xff;
	}

	/**
	* [C3] ADDD
	*/
	private void addd_im() {
		int t = IMMWORD();
		t &= 0xffff;
		// r = D + t is left unmasked, so bit 16 gives C: 0xffff + 0x0001 = 0x10000 sets C and Z,
		// and D becomes 0.
		int r = d() + t;
		CLR_NZVC();
		SET_FLAGS16(d(), t, r);
		d(r);
	}
	
	/**
	* [C4] ANDB
	*/
	private void andb_im() {
        int t = IMMBYTE();
        b &= t;
        CLR_NZV();
        SET_NZ8(b);
	}
	
	/**
	* [C5] BITB
	*/
	private void bitb_im() {
        int t = IMMBYTE();
        int r = b & t;
        CLR_NZV();
        SET_NZ8(r);
	}

	/**
	* [C6] LDB
	*/
	private void ldb_im() {
		// IMMBYTE yields 0..255, so B needs no mask.
		b = IMMBYTE();
		CLR_NZV();
		SET_NZ8(b);
	}
	
	/**
	* [C8] EORB
	*/
	private void eorb_im() {
		int t = IMMBYTE();
		b ^= t;
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [C9] ADCB
	*/
	private void adcb_im() {
        int t = IMMBYTE();
        // The carry is added in, and H is computed from B, t and the unmasked sum.
        int r = b + t + (cc & 1);
        CLR_HNZVC();
        SET_FLAGS8(b, t, r);
        SET_H(b, t, r);
        b = r & 0xff;
	}	

	/**
	* [CA] ORB
	*/
	private void orb_im() {
        int t = IMMBYTE();
        b |= t;
        CLR_NZV();
        SET_NZ8(b);
	}
	
	/**
	* [CB] ADDB
	*/
	private void addb_im() {
		int t = IMMBYTE();
		int r = b + t;
		CLR_HNZVC();
		SET_FLAGS8(b, t, r);
		SET_H(b, t, r);
		b = r & 0xff;
	}

	/**
	* [CC] LDD
	*/
	private void ldd_im() {
		// d(t) splits the word into A and B, and the flags come from the whole word.
		int t = IMMWORD();
		d(t);
		CLR_NZV();
		SET_NZ16(t);
	}
	
	/**
	* [CE] LDU
	*/
	private void ldu_im() {
		u = IMMWORD();
		CLR_NZV();
		SET_NZ16(u);
	}
	
	/**
	* [CE] LDS
	*/
	private void lds_im() {
		s = IMMWORD();
		CLR_NZV();
		SET_NZ16(s);

		// Loading S sets intr bit 0x10, which exec requires before it takes an NMI.
		intr |= 0x10;
	}
	
	/**
	* [CF] STS immediate; does nothing
	*/
	private void sts_im() {
	}
	
	/**
	* [D0] SUBB
	*/
	private void subb_di() {
        int t = DIRBYTE();
        // Direct-page form of SUBB.
        int r = b - t;
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
        b = r & 0xff;
	}
	
	/**
	* [D1] CMPB
	*/
	private void cmpb_di() {
        int t = DIRBYTE();
        int r = b - t;
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
	}

	/**
	* [D2] SBCB
	*/
	private void sbcb_di() {
		int t = DIRBYTE();
		int r = b - t - (cc & 1);
		CLR_NZVC();
		SET_FLAGS8(b, t, r);
		b = r & 0xff;
	}
	
	/**
	* [D3] ADDD
	*/
	private void addd_di() { 
        int t = DIRWORD();
        t &= 0xffff;
        // D plus the direct word, unmasked until d(r), so bit 16 sets C.
        int r = d() + t;
        CLR_NZVC();
        SET_FLAGS16(d(), t, r);
        d(r);
	}
	
	/**
	* [D4] ANDB
	*/
	private void andb_di() {
        int t = DIRBYTE();
        b &= t;
        CLR_NZV();
        SET_NZ8(b);
	}
	
	/**
	* [D5] BITB
	*/
	private void bitb_di() {
        int t = DIRBYTE();
        int r = b & t;
        CLR_NZV();
        SET_NZ8(r);
	}

	/**
	* [D6] LDB
	*/
	private void ldb_di() {
		b = DIRBYTE();
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [D7] STB
	*/
	private void stb_di() {
		CLR_NZV();
		SET_NZ8(b);
		// The flags come from B before the address is formed and B is stored.
		DIRECT();
		WRITEB(ea, b);
	}

	/**
	* [D8] EORB
	*/
	private void eorb_di() {
		int t = DIRBYTE();
		b ^= t;
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [D9] ADCB
	*/
	private void adcb_di() {
        int t = DIRBYTE();
        int r = b + t + (cc & 1);
        CLR_HNZVC();
        SET_FLAGS8(b, t, r);
        SET_H(b, t, r);
        b = r & 0xff;
	}

	/**
	* [DA] ORB
	*/
	private void orb_di() {
		int t = DIRBYTE();
		b |= t;
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [DB] ADDB
	*/
	private void addb_di() {
		int t = DIRBYTE();
		int r = b + t;
		CLR_HNZVC();
		SET_FLAGS8(b, t, r);
		SET_H(b, t, r);
		b = r & 0xff;
	}

	/**
	* [DC] LDD
	*/
	private void ldd_di() {
		// The direct word is split into A and B.
		int t = DIRWORD();
		d(t);
		CLR_NZV();
		SET_NZ16(t);
	}
	
	/**
	* [DD] STD
	*/
	private void std_di() {
		// DIRECT reads the operand first; then the flags are set and D is stored big-endian.
		DIRECT();
		CLR_NZV();
		SET_NZ16(d());
		WRITEW(ea,d());
	}
	
	/**
	* [DE] LDU
	*/
	private void ldu_di() {
		u = DIRWORD();
		CLR_NZV();
		SET_NZ16(u);
	}
	
	/**
	* [DE] LDS
	*/
	private void lds_di() {
		s = DIRWORD();
		CLR_NZV();
		SET_NZ16(s);

		// Same NMI arming as lds_im.
		intr |= 0x10;
	}
	
	/**
	* [DF] STU
	*/
	private void stu_di() {
		CLR_NZV();
		SET_NZ16(u);
		// U is stored big-endian at the direct address.
		DIRECT();
		WRITEW(ea, u);
	}
	
	/*
	* [DF] STS
	*/
	private void sts_di() {
		CLR_NZV();
		SET_NZ16(s);
		// S is stored big-endian at the direct address after the flags are set.
		DIRECT();
		WRITEW(ea, s);
	}
	
	/**
	* [E0] SUBB
	*/
	private void subb_ix() {
        int t = READB(ea);
        // The indexed byte is subtracted from B, and borrow shows in bit 8.
        int r = b - t;
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
        b = r & 0xff;
	}
	
	/**
	* [E1] CMPB
	*/
	private void cmpb_ix() {
        int t = READB(ea);
        int r = b - t;
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
	}

	/**
	* [E2] SBCB
	*/
	private void sbcb_ix() {
        int t = READB(ea);
        int r = b - t - (cc & 1);
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
        b = r & 0xff;
	}
	
	/**
	* [E3] ADDD
	*/
	private void addd_ix() {
		int t = READW(ea);
		t &= 0xffff;
		// ADDD with the word at ea; the flags come from the old D before d(r).
		int r = d() + t;
		CLR_NZVC();
		SET_FLAGS16(d(), t, r);
		d(r);
	}
	
	/**
	* [E4] ANDB
	*/
	private void andb_ix() {
        b &= READB(ea);
        CLR_NZV();
        SET_NZ8(b);
	}
	
	/**
	* [E5] BITB
	*/
	private void bitb_ix() {
        int r = b & READB(ea);
        CLR_NZV();
        SET_NZ8(r);
	}

	/**
	* [E6] LDB
	*/
	private void ldb_ix() {
		// The byte at ea is loaded into B.
		b = READB(ea);
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [E7] STB
	*/
	private void stb_ix() {
		CLR_NZV();
		SET_NZ8(b);
		WRITEB(ea, b);
	}

	/**
	* [E8] EORB
	*/
	private void eorb_ix() {
		b ^= READB(ea);
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [E9] ADCB
	*/
	private void adcb_ix() {
        int t = READB(ea);
        int r = b + t + (cc & 1);
        CLR_HNZVC();
        SET_FLAGS8(b, t, r);
        SET_H(b, t, r);
        b = r & 0xff;
	}

	/**
	* [EA] ORB
	*/
	private void orb_ix() {
		b |= READB(ea);
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [EB] ADDB
	*/
	private void addb_ix() {
		int t = READB(ea);
		int r = b + t;
		CLR_HNZVC();
		SET_FLAGS8(b, t, r);
		SET_H(b, t, r);
		b = r & 0xff;
	}

	/**
	* [EC] LDD
	*/
	private void ldd_ix() {
		// The flags are set before d(t) here, but both steps use the same t, so the order has no
		// effect.
		int t = READW(ea);
		CLR_NZV();
		SET_NZ16(t);
		d(t);
	}
	
	/**
	* [ED] STD
	*/
	private void std_ix() {
		CLR_NZV();
		SET_NZ16(d());
		// D is stored big-endian at ea, A first.
		WRITEW(ea, d());
	}
	
	/**
	* [EE] LDU
	*/
	private void ldu_ix() {
		u = READW(ea);
		CLR_NZV();
		SET_NZ16(u);
	}
	
	/**
	* [EE] LDS
	*/
	private void lds_ix() {
		s = READW(ea);
		CLR_NZV();
		SET_NZ16(s);

		// Same NMI arming as lds_im.
		intr |= 0x10;
	}
	
	/**
	* [EF] STU
	*/
	private void stu_ix() {
		CLR_NZV();
		SET_NZ16(u);
		// U is stored big-endian at ea.
		WRITEW(ea, u);
	}
	
	/**
	* [EF] STS
	*/
	private void sts_ix() {
		CLR_NZV();
		SET_NZ16(s);
		WRITEW(ea, s);
	}
	
	/**
	* [F0] SUBB
	*/
	private void subb_ex() {
        int t = EXTBYTE();
        // Extended form of SUBB.
        int r = b - t;
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
        b = r & 0xff;
	}
	
	/**
	* [F1] CMPB
	*/
	private void cmpb_ex() {
        int t = EXTBYTE();
        int r = b - t;
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
	}
	
	/**
	* [F2] SBCB
	*/
	private void sbcb_ex() {
        int t = EXTBYTE();
        int r = b - t - (cc & 1);
        CLR_NZVC();
        SET_FLAGS8(b, t, r);
        b = r & 0xff;
	}
	
	/**
	* [F3] ADDD
	*/
	private void addd_ex() {
		int t = EXTWORD();
		t &= 0xffff;
		// D plus the extended word; bit 16 of r gives C.
		int r = d() + t;
		CLR_NZVC();
		SET_FLAGS16(d(), t, r);
		d(r);
	}
	
	/**
	* [F4] ANDB
	*/
	private void andb_ex() {
		int t = EXTBYTE();
		b &= t;
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [F5] BITB
	*/
	private void bitb_ex() {
		int t = EXTBYTE();
		int r = b & t;
		CLR_NZV();
		SET_NZ8(r);
	}

	/**
	* [F6] LDB
	*/
	private void ldb_ex() {
		b = EXTBYTE();
		CLR_NZV();
		SET_NZ8(b);
	}

	/**
	* [F7] STB
	*/
	private void stb_ex() {
		CLR_NZV();
		SET_NZ8(b);
		// The address word is consumed after the flags are set, and then B is stored.
		EXTENDED();
		WRITEB(ea, b);
	}

	/**
	* [F8] EORB
	*/
	private void eorb_ex() {
		int t = EXTBYTE();
		b ^= t;
		CLR_NZV();
		SET_NZ8(b);
	}

	/*
	* [F9] ADCB
	*/
	private void adcb_ex() {
		int t = EXTBYTE();
		int r = b + t + (cc & 1);
		CLR_HNZVC();
		SET_FLAGS8(b, t, r);
		SET_H(b, t, r);
		b = r & 0xff;
	}

	/**
	* [FA] ORB
	*/
	private void orb_ex() {
		int t = EXTBYTE();
		b |= t;
		CLR_NZV();
		SET_NZ8(b);
	}	

	/**
	* [FB] ADDB
	*/
	private void addb_ex() {
		int t = EXTBYTE();
		int r = b + t;
		CLR_HNZVC();
		SET_FLAGS8(b, t, r);
		SET_H(b, t, r);
		b = r & 0xff;
	}

	/**
	* [FC] LDD
	*/
	private void ldd_ex() {
		// The extended word is split into A and B, and the flags come from the whole word.
		int t = EXTWORD();
		d(t);
		CLR_NZV();
		SET_NZ16(t);
	}
	
	/**
	* [FD] STD
	*/
	private void std_ex() {
		// EXTENDED runs first, then the flags, then the big-endian store of D.
		EXTENDED();
		CLR_NZV();
		SET_NZ16(d());
		WRITEW(ea, d());
	}
	
	/**
	* [FE] LDU
	*/
	private void ldu_ex() {
		u = EXTWORD();
		CLR_NZV();
		SET_NZ16(u);
	}
	
	/**
	* [FE] LDS
	*/
	private void lds_ex() {
		s = EXTWORD();
		CLR_NZV();
		SET_NZ16(s);
		// Same NMI arming as lds_im.
		intr |= 0x10;
	}
	
	/**
	* [FF] STU
	*/
	private void stu_ex() {
		CLR_NZV();
		SET_NZ16(u);
		EXTENDED();
		// U is stored big-endian at the extended address.
		WRITEW(ea, u);
	}
	
	/**
	* [FF] STS
	*/
	private void sts_ex() {
		CLR_NZV();
		SET_NZ16(s);
		EXTENDED();
		WRITEW(ea, s);
	}
	
	/*
	* Undocumented opcode; does nothing
	*/
	private void illegal() {
	}

	/**
	* Calculates the indexed addressing effective address from the post-byte
	* and adds the extra cycles it takes
	*/
	private void cpu_calc_ea() {
		// The post-byte is read with pc post-incremented, so offset bytes that follow are read by
		// IMMBYTE or IMMWORD, and PC-relative modes count from the byte after the last offset
		// byte.
		int pb = READB(pc++);
		// Bit 7 clear selects the 5-bit offset mode. (pb & 0x70) >>> 5 keeps bits 5 and 6 as the
		// register select, and signed5 gives the offset, so 0x25 selects Y with offset 5 and 0x1f
		// selects X with offset -1. One cycle is added.
		if (pb < 0x80) {
			ea = signed5[pb & 0x1f];
			switch ((pb & 0x70) >>> 5) {
			case 0: ea += x; break;
			case 1: ea += y; break;
			case 2: ea += u; break;
			case 3: ea += s; break;
			}
			cycle++;
		}
		// A post-byte below 0x80 also enters this branch, but no case below matches it, so the
		// 5-bit result stands. From 0x80 up, bits 5 and 6 pick X, Y, U or S through the four
		// switches, bit 4 selects indirection, and the low nibble selects the mode.
		if (pb < 0xc0) {
			if (pb < 0xa0) {
                switch(pb) {
				// Post-increment uses the register before changing it and pre-decrement changes it
				// first; the double-step forms add 3 cycles and the single-step forms 2.
				case 0x80: ea = x; x++; cycle += 2; break;
				case 0x81: ea = x; x += 2; cycle += 3; break;
				case 0x82: x--; ea = x; cycle += 2; break;
				case 0x83: x -= 2; ea = x; cycle += 3; break;
				case 0x84: ea = x; break;
				// The accumulator offsets sign-extend A or B, so with B at 0xff, ea is X - 1.
				case 0x85: ea = x + SIGNED(b); cycle++; break;
				case 0x86: ea = x + SIGNED(a); cycle++; break;
				// Post-byte values with no mode set ea to 0 and add no cycles.
				case 0x87: ea = 0; break;
				case 0x88: ea = IMMBYTE(); ea = x + SIGNED(ea); cycle++; break;
				case 0x89: ea = IMMWORD(); ea = x + SIGNED16(ea); cycle += 4; break;
				case 0x8a: ea = 0; break;
				case 0x8b: ea = x + d(); cycle += 4; break;
				// PC-relative: IMMBYTE has already advanced pc past the offset, so ea counts from
				// the next byte of the instruction stream.
				case 0x8c: ea = IMMBYTE(); ea = pc + SIGNED(ea); cycle++; break;
				case 0x8d: ea = IMMWORD(); ea = pc + SIGNED16(ea); cycle += 5; break;
				case 0x8e: ea = 0; break;
				// Extended: the operand word itself is the address, with no register added.
				case 0x8f: ea = IMMWORD(); cycle += 5; break;
				// With bit 4 set the mode is indirect: the address computed as for the matching
				// mode with bit 4 clear is replaced by the word stored there, so 0x94 loads ea
				// from the word at X.
				case 0x90: ea = x; x++; ea = READW(ea); cycle += 5; break;
				case 0x91: ea = x; x += 2; ea = READW(ea); cycle += 6; break;
				case 0x92: x--; ea = x; ea = READW(ea); cycle += 5; break;
				case 0x93: x -= 2; ea = x; ea = READW(ea); cycle += 6; break;
				case 0x94: ea = x; ea = READW(ea); cycle += 3; break;
				case 0x95: ea = x + SIGNED(b); ea = READW(ea); cycle += 4; break;
				case 0x96: ea = x + SIGNED(a); ea = READW(ea); cycle += 4; break;
				case 0x97: ea = 0; break;
				case 0x98: ea = IMMBYTE(); ea = x + SIGNED(ea); ea = READW(ea); cycle += 4; break;
				case 0x99: ea = IMMWORD(); ea = x + SIGNED16(ea); ea = READW(ea); cycle += 7; break;
				case 0x9a: ea = 0; break;
				case 0x9b: ea = x + d(); ea = READW(ea); cycle += 7; break;
				case 0x9c: ea = IMMBYTE(); ea = pc + SIGNED(ea); ea = READW(ea); cycle += 4; break;
				case 0x9d: ea = IMMWORD(); ea = pc + SIGNED16(ea); ea = READW(ea); cycle += 8; break;
				case 0x9e: ea = 0; break;
				// Extended indirect: the word at the operand address becomes the effective
				// address.
				case 0x9f: ea = IMMWORD(); ea = READW(ea); cycle += 5; break;
                }
			} else {
                switch(pb) {
				// Same modes as the X table, using Y.
				case 0xa0: ea = y; y++; cycle += 2; break;
				case 0xa1: ea = y; y += 2; cycle += 3; break;
				case 0xa2: y--; ea = y; cycle += 2; break;
				case 0xa3: y -= 2; ea = y; cycle += 3; break;
				case 0xa4: ea = y; break;
				case 0xa5: ea = y + SIGNED(b); cycle++; break;
				case 0xa6: ea = y + SIGNED(a); cycle++; break;
				case 0xa7: ea = 0; break;
				case 0xa8: ea = IMMBYTE(); ea = y + SIGNED(ea); cycle++; break;
				case 0xa9: ea = IMMWORD(); ea = y + SIGNED16(ea); cycle += 4; break;
				case 0xaa: ea = 0; break;
				case 0xab: ea = y + d(); cycle += 4; break;
				case 0xac: ea = IMMBYTE(); ea = pc + SIGNED(ea); cycle++; break;
				case 0xad: ea = IMMWORD(); ea = pc + SIGNED16(ea); cycle += 5; break;
				case 0xae: ea = 0; break;
				case 0xaf: ea = IMMWORD(); cycle += 5; break;
				case 0xb0: ea = y; y++; ea = READW(ea); cycle += 5; break;
				case 0xb1: ea = y; y += 2; ea = READW(ea); cycle += 6; break;
				case 0xb2: y--; ea = y; ea = READW(ea); cycle += 5; break;
				case 0xb3: y -= 2; ea = y; ea = READW(ea); cycle += 6; break;
				case 0xb4: ea = y; ea = READW(ea); cycle += 3; break;
				case 0xb5: ea = y + SIGNED(b); ea = READW(ea); cycle += 4; break;
				case 0xb6: ea = y + SIGNED(a); ea = READW(ea); cycle += 4; break;
				case 0xb7: ea = 0; break;
				case 0xb8: ea = IMMBYTE(); ea = y + SIGNED(ea); ea = READW(ea); cycle += 4; break;
				case 0xb9: ea = IMMWORD(); ea = y + SIGNED16(ea); ea = READW(ea); cycle += 7; break;
				case 0xba: ea = 0; break;
				case 0xbb: ea = y + d(); ea = READW(ea); cycle += 7; break;
				case 0xbc: ea = IMMBYTE(); ea = pc + SIGNED(ea); ea = READW(ea); cycle += 4; break;
				case 0xbd: ea = IMMWORD(); ea = pc + SIGNED16(ea); ea = READW(ea); cycle += 8; break;
				case 0xbe: ea = 0; break;
				case 0xbf: ea = IMMWORD(); ea = READW(ea); cycle += 8; break;
                }
			}
		} else {
			if (pb < 0xe0) {
                switch(pb) {
				// Same modes again, using U.
				case 0xc0: ea = u; u++; cycle += 2; break;
				case 0xc1: ea = u; u += 2; cycle += 3; break;
				case 0xc2: u--; ea = u; cycle += 2; break;
				case 0xc3: u -= 2; ea = u; cycle += 3; break;
				case 0xc4: ea = u; break;
				case 0xc5: ea = u + SIGNED(b); cycle++; break;
				case 0xc6: ea = u + SIGNED(a); cycle++; break;
				case 0xc7: ea = 0; break;
				case 0xc8: ea = IMMBYTE(); ea = u + SIGNED(ea); cycle++; break;
				case 0xc9: ea = IMMWORD(); ea = u + SIGNED16(ea); cycle += 4; break;
				case 0xca: ea = 0; break;
				case 0xcb: ea = u + d(); cycle += 4; break;
				case 0xcc: ea = IMMBYTE(); ea = pc + SIGNED(ea); cycle++; break;
				case 0xcd: ea = IMMWORD(); ea = pc + SIGNED16(ea); cycle += 5; break;
				case 0xce: ea = 0; break;
				case 0xcf: ea = IMMWORD(); cycle += 5; break;
				case 0xd0: ea = u; u++; ea = READW(ea); cycle += 5; break;
				case 0xd1: ea = u; u += 2; ea = READW(ea); cycle += 6; break;
				case 0xd2: u--; ea = u; ea = READW(ea); cycle += 5; break;
				case 0xd3: u -= 2; ea = u; ea = READW(ea); cycle += 6; break;
				case 0xd4: ea = u; ea = READW(ea); cycle += 3; break;
				case 0xd5: ea = u + SIGNED(b); ea = READW(ea); cycle += 4; break;
				case 0xd6: ea = u + SIGNED(a); ea = READW(ea); cycle += 4; break;
				case 0xd7: ea = 0; break;
				case 0xd8: ea = IMMBYTE(); ea = u + SIGNED(ea); ea = READW(ea); cycle += 4; break;
				case 0xd9: ea = IMMWORD(); ea = u + SIGNED16(ea); ea = READW(ea); cycle += 7; break;
				case 0xda: ea = 0; break;
				case 0xdb: ea = u + d(); ea = READW(ea); cycle += 7; break;
				case 0xdc: ea = IMMBYTE(); ea = pc + SIGNED(ea); ea = READW(ea); cycle += 4; break;
				case 0xdd: ea = IMMWORD(); ea = pc + SIGNED16(ea); ea = READW(ea); cycle += 8; break;
				case 0xde: ea = 0; break;
				case 0xdf: ea = IMMWORD(); ea = READW(ea); cycle += 8; break;
                }
			} else {
                switch(pb) {
				// Same modes again, using S.
				case 0xe0: ea = s; s++; cycle += 2; break;
				case 0xe1: ea = s; s += 2; cycle += 3; break;
				case 0xe2: s--; ea = s; cycle += 2; break;
				case 0xe3: s -= 2; ea = s; cycle += 3; break;
				case 0xe4: ea = s; break;
				case 0xe5: ea = s + SIGNED(b); cycle++; break;
				case 0xe6: ea = s + SIGNED(a); cycle++; break;
				case 0xe7: ea = 0; break;
				case 0xe8: ea = IMMBYTE(); ea = s + SIGNED(ea); cycle++; break;
				case 0xe9: ea = IMMWORD(); ea = s + SIGNED16(ea); cycle += 4; break;
				case 0xea: ea = 0; break;
				case 0xeb: ea = s + d(); cycle += 4; break;
				case 0xec: ea = IMMBYTE(); ea = pc + SIGNED(ea); cycle++; break;
				case 0xed: ea = IMMWORD(); ea = pc + SIGNED16(ea); cycle += 5; break;
				case 0xee: ea = 0; break;
				case 0xef: ea = IMMWORD(); cycle += 5; break;
				case 0xf0: ea = s; s++; ea = READW(ea); cycle += 5; break;
				case 0xf1: ea = s; s += 2; ea = READW(ea); cycle += 6; break;
				case 0xf2: s--; ea = s; ea = READW(ea); cycle += 5; break;
				case 0xf3: s -= 2; ea = s; ea = READW(ea); cycle += 6; break;
				case 0xf4: ea = s; ea = READW(ea); cycle += 3; break;
				case 0xf5: ea = s + SIGNED(b); ea = READW(ea); cycle += 4; break;
				case 0xf6: ea = s + SIGNED(a); ea = READW(ea); cycle += 4; break;
				case 0xf7: ea = 0; break;
				case 0xf8: ea = IMMBYTE(); ea = s + SIGNED(ea); ea = READW(ea); cycle += 4; break;
				case 0xf9: ea = IMMWORD(); ea = s + SIGNED16(ea); ea = READW(ea); cycle += 7; break;
				case 0xfa: ea = 0; break;
				case 0xfb: ea = s + d(); ea = READW(ea); cycle += 7; break;
				case 0xfc: ea = IMMBYTE(); ea = pc + SIGNED(ea); ea = READW(ea); cycle += 4; break;
				case 0xfd: ea = IMMWORD(); ea = pc + SIGNED16(ea); ea = READW(ea); cycle += 8; break;
				case 0xfe: ea = 0; break;
				case 0xff: ea = IMMWORD(); ea = READW(ea); cycle += 8; break;
                }
			}
		}
		// Auto increment and decrement wrap the registers at 16 bits.
		x &= 0xffff; y &= 0xffff; u &= 0xffff; s &= 0xffff;
	}
	
	/**
	* Executes single instruction line
	*/
	void execline() {
		// Runs one instruction without the interrupt checks in exec and without adding to total.
		execl();
	}
	
	/**
	* Executes single machine code instruction
	*/
	private void execl() {
		// The opcode is read through mem directly with pc post-incremented, and ir keeps this
		// first byte even for prefixed instructions.
		int op = mem.readb(pc++);
		ir = op;
		cycle = cycles1[op];
		// A table value of 0xff can only mean a prefix, since 0x10 and 0x11 are the only entries
		// set to it.
		if (cycle == 0xff) {
			if (op == 0x10) {
				// Page 0x10: the second byte indexes cycles2 and selects the handler. An indexed
				// entry has bit 0x80 stripped and its ea computed before the switch, and
				// cpu_calc_ea then adds its mode cycles to cycle.
				op = mem.readb(pc++);
				cycle = cycles2[op];
				if ((cycle & 0x80) != 0) {
					cycle &= 0x7f;
					cpu_calc_ea();
				}
				switch(op) {
				case 33: lbrn(); break;
				case 34: lbhi(); break;
				case 35: lbls(); break;
				case 36: lbcc(); break;
				case 37: lbcs(); break;
				case 38: lbne(); break;
				case 39: lbeq(); break;
				case 40: lbvc(); break;
				case 41: lbvs(); break;
				case 42: lbpl(); break;
				case 43: lbmi(); break;
				case 44: lbge(); break;
				case 45: lblt(); break;
				case 46: lbgt(); break;
				case 47: lble(); break;
				case 63: swi2(); break;
				case 131: cmpd_im(); break;
				case 140: cmpy_im(); break;
				case 142: ldy_im(); break;
				case 143: sty_im(); break;
				case 147: cmpd_di(); break;
				case 156: cmpy_di(); break;
				case 158: ldy_di(); break;
				case 159: sty_di(); break;
				case 163: cmpd_ix(); break;
				case 172: cmpy_ix(); break;
				case 174: ldy_ix(); break;
				case 175: sty_ix(); break;
				case 179: cmpd_ex(); break;
				case 188: cmpy_ex(); break;
				case 190: ldy_ex(); break;
				case 191: sty_ex(); break;
				case 206: lds_im(); break;
				case 207: sts_im(); break;
				case 222: lds_di(); break;
				case 223: sts_di(); break;
				case 238: lds_ix(); break;
				case 239: sts_ix(); break;
				case 254: lds_ex(); break;
				case 255: sts_ex(); break;
				default: illegal(); break;
				}
			} else {
				// The other prefix reaching this branch is 0x11, handled with the same cycle and
				// ea steps.
				op = mem.readb(pc++);
				cycle = cycles2[op];
				if ((cycle & 0x80) != 0) {
					cycle &= 0x7f;
					cpu_calc_ea();
				}
				switch(op) {
				case 63: swi3(); break;
				case 131: cmpu_im(); break;
				case 140: cmps_im(); break;
				case 147: cmpu_di(); break;
				case 156: cmps_di(); break;
				case 163: cmpu_ix(); break;
				case 172: cmps_ix(); break;
				case 179: cmpu_ex(); break;
				case 188: cmps_ex(); break;
				default: illegal(); break;
				}
			}
		} else {
			// For single-byte opcodes, indexed entries get their ea computed first, so 0xa6 with
			// post-byte 0x84 loads A from the address in X.
			if ((cycle & 0x80) != 0) {
				cycle &= 0x7f;
				cpu_calc_ea();
			}
			// Several opcodes reuse another handler (0x01 as NEG, 0x1b as NOP, 0x38 as ANDCC). The
			// cases for 0x10 and 0x11 are never reached here, because their cycle entry is 0xff.
			switch(op) {
			case 0: neg_di(); break;
			case 1: neg_di(); break;
			case 2: ngc_di(); break;
			case 3: com_di(); break;
			case 4: lsr_di(); break;
			case 5: lsr_di(); break;
			case 6: ror_di(); break;
			case 7: asr_di(); break;
			case 8: asl_di(); break;
			case 9: rol_di(); break;
			case 10: dec_di(); break;
			case 11: dcc_di(); break;
			case 12: inc_di(); break;
			case 13: tst_di(); break;
			case 14: jmp_di(); break;
			case 15: clr_di(); break;
			case 16: illegal(); break;
			case 17: illegal(); break;
			case 18: nop(); break;
			case 19: sync(); break;
			case 20: illegal(); break;
			case 21: illegal(); break;
			case 22: lbra(); break;
			case 23: lbsr(); break;
			case 24: aslcc(); break;
			case 25: daa(); break;
			case 26: orcc(); break;
			case 27: nop(); break;
			case 28: andcc(); break;
			case 29: sex(); break;
			case 30: exg(); break;
			case 31: tfr(); break;
			case 32: bra(); break;
			case 33: brn(); break;
			case 34: bhi(); break;
			case 35: bls(); break;
			case 36: bcc(); break;
			case 37: bcs(); break;
			case 38: bne(); break;
			case 39: beq(); break;
			case 40: bvc(); break;
			case 41: bvs(); break;
			case 42: bpl(); break;
			case 43: bmi(); break;
			case 44: bge(); break;
			case 45: blt(); break;
			case 46: bgt(); break;
			case 47: ble(); break;
			case 48: leax(); break;
			case 49: leay(); break;
			case 50: leas(); break;
			case 51: leau(); break;
			case 52: pshs(); break;
			case 53: puls(); break;
			case 54: pshu(); break;
			case 55: pulu(); break;
			case 56: andcc(); break;
			case 57: rts(); break;
			case 58: abx(); break;
			case 59: rti(); break;
			case 60: cwai(); break;
			case 61: mul(); break;
			case 62: rst(); break;
			case 63: swi(); break;
			case 64: nega(); break;
			case 65: nega(); break;
			case 66: ngca(); break;
			case 67: coma(); break;
			case 68: lsra(); break;
			case 69: lsra(); break;
			case 70: rora(); break;
			case 71: asra(); break;
			case 72: asla(); break;
			case 73: rola(); break;
			case 74: deca(); break;
			case 75: dcca(); break;
			case 76: inca(); break;
			case 77: tsta(); break;
			case 78: clca(); break;
			case 79: clra(); break;
			case 80: negb(); break;
			case 81: negb(); break;
			case 82: ngcb(); break;
			case 83: comb(); break;
			case 84: lsrb(); break;
			case 85: lsrb(); break;
			case 86: rorb(); break;
			case 87: asrb(); break;
			case 88: aslb(); break;
			case 89: rolb(); break;
			case 90: decb(); break;
			case 91: dccb(); break;
			case 92: incb(); break;
			case 93: tstb(); break;
			case 94: clcb(); break;
			case 95: clrb(); break;
			case 96: neg_ix(); break;
			case 97: neg_ix(); break;
			case 98: ngc_ix(); break;
			case 99: com_ix(); break;
			case 100: lsr_ix(); break;
			case 101: lsr_ix(); break;
			case 102: ror_ix(); break;
			case 103: asr_ix(); break;
			case 104: asl_ix(); break;
			case 105: rol_ix(); break;
			case 106: dec_ix(); break;
			case 107: dcc_ix(); break;
			case 108: inc_ix(); break;
			case 109: tst_ix(); break;
			case 110: jmp_ix(); break;
			case 111: clr_ix(); break;
			case 112: neg_ex(); break;
			case 113: neg_ex(); break;
			case 114: ngc_ex(); break;
			case 115: com_ex(); break;
			case 116: lsr_ex(); break;
			case 117: lsr_ex(); break;
			case 118: ror_ex(); break;
			case 119: asr_ex(); break;
			case 120: asl_ex(); break;
			case 121: rol_ex(); break;
			case 122: dec_ex(); break;
			case 123: dcc_ex(); break;
			case 124: inc_ex(); break;
			case 125: tst_ex(); break;
			case 126: jmp_ex(); break;
			case 127: clr_ex(); break;
			case 128: suba_im(); break;
			case 129: cmpa_im(); break;
			case 130: sbca_im(); break;
			case 131: subd_im(); break;
			case 132: anda_im(); break;
			case 133: bita_im(); break;
			case 134: lda_im(); break;
			case 135: flag8_im(); break;
			case 136: eora_im(); break;
			case 137: adca_im(); break;
			case 138: ora_im(); break;
			case 139: adda_im(); break;
			case 140: cmpx_im(); break;
			case 141: bsr(); break;
			case 142: ldx_im(); break;
			case 143: flag16_im(); break;
			case 144: suba_di(); break;
			case 145: cmpa_di(); break;
			case 146: sbca_di(); break;
			case 147: subd_di(); break;
			case 148: anda_di(); break;
			case 149: bita_di(); break;
			case 150: lda_di(); break;
			case 151: sta_di(); break;
			case 152: eora_di(); break;
			case 153: adca_di(); break;
			case 154: ora_di(); break;
			case 155: adda_di(); break;
			case 156: cmpx_di(); break;
			case 157: jsr_di(); break;
			case 158: ldx_di(); break;
			case 159: stx_di(); break;
			case 160: suba_ix(); break;
			case 161: cmpa_ix(); break;
			case 162: sbca_ix(); break;
			case 163: subd_ix(); break;
			case 164: anda_ix(); break;
			case 165: bita_ix(); break;
			case 166: lda_ix(); break;
			case 167: sta_ix(); break;
			case 168: eora_ix(); break;
			case 169: adca_ix(); break;
			case 170: ora_ix(); break;
			case 171: adda_ix(); break;
			case 172: cmpx_ix(); break;
			case 173: jsr_ix(); break;
			case 174: ldx_ix(); break;
			case 175: stx_ix(); break;
			case 176: suba_ex(); break;
			case 177: cmpa_ex(); break;
			case 178: sbca_ex(); break;
			case 179: subd_ex(); break;
			case 180: anda_ex(); break;
			case 181: bita_ex(); break;
			case 182: lda_ex(); break;
			case 183: sta_ex(); break;
			case 184: eora_ex(); break;
			case 185: adca_ex(); break;
			case 186: ora_ex(); break;
			case 187: adda_ex(); break;
			case 188: cmpx_ex(); break;
			case 189: jsr_ex(); break;
			case 190: ldx_ex(); break;
			case 191: stx_ex(); break;
			case 192: subb_im(); break;
			case 193: cmpb_im(); break;
			case 194: sbcb_im(); break;
			case 195: addd_im(); break;
			case 196: andb_im(); break;
			case 197: bitb_im(); break;
			case 198: ldb_im(); break;
			case 199: flag8_im(); break;
			case 200: eorb_im(); break;
			case 201: adcb_im(); break;
			case 202: orb_im(); break;
			case 203: addb_im(); break;
			case 204: ldd_im(); break;
			case 205: illegal(); break;
			case 206: ldu_im(); break;
			case 207: flag16_im(); break;
			case 208: subb_di(); break;
			case 209: cmpb_di(); break;
			case 210: sbcb_di(); break;
			case 211: addd_di(); break;
			case 212: andb_di(); break;
			case 213: bitb_di(); break;
			case 214: ldb_di(); break;
			case 215: stb_di(); break;
			case 216: eorb_di(); break;
			case 217: adcb_di(); break;
			case 218: orb_di(); break;
			case 219: addb_di(); break;
			case 220: ldd_di(); break;
			case 221: std_di(); break;
			case 222: ldu_di(); break;
			case 223: stu_di(); break;
			case 224: subb_ix(); break;
			case 225: cmpb_ix(); break;
			case 226: sbcb_ix(); break;
			case 227: addd_ix(); break;
			case 228: andb_ix(); break;
			case 229: bitb_ix(); break;
			case 230: ldb_ix(); break;
			case 231: stb_ix(); break;
			case 232: eorb_ix(); break;
			case 233: adcb_ix(); break;
			case 234: orb_ix(); break;
			case 235: addb_ix(); break;
			case 236: ldd_ix(); break;
			case 237: std_ix(); break;
			case 238: ldu_ix(); break;
			case 239: stu_ix(); break;
			case 240: subb_ex(); break;
			case 241: cmpb_ex(); break;
			case 242: sbcb_ex(); break;
			case 243: addd_ex(); break;
			case 244: andb_ex(); break;
			case 245: bitb_ex(); break;
			case 246: ldb_ex(); break;
			case 247: stb_ex(); break;
			case 248: eorb_ex(); break;
			case 249: adcb_ex(); break;
			case 250: orb_ex(); break;
			case 251: addb_ex(); break;
			case 252: ldd_ex(); break;
			case 253: std_ex(); break;
			case 254: ldu_ex(); break;
			case 255: stu_ex(); break;
			}
		}
	}

	/**
	* NMI
	*/
	private void cpu_nmi() {
		// Setting 0x100 lets a waiting CWAI finish once the handler returns. E is set before
		// stacking so RTI restores the full frame; then FIRQ and IRQ are masked and the pending
		// NMI bit is cleared.
		intr |= 0x100;
		cc |= 0x80;
		PUSHWORD(pc);
		PUSHWORD(u);
		PUSHWORD(y);
		PUSHWORD(x);
		PUSHBYTE(dp);
		PUSHBYTE(b);
		PUSHBYTE(a);
		PUSHBYTE(cc);
		cycle += 12;
		cc |= 0x50;
		pc = READW(0xfffc);
		intr &= ~0x0001;
	}
	
	/**
	* FIRQ
	*/
	private void cpu_firq() {
		// While waiting in CWAI, FIRQ stacks the full register set with E set, so RTI restores
		// everything. Otherwise it stacks only pc and cc, with E cleared, so RTI pulls the short
		// frame. Setting 0x100 releases a CWAI wait when the handler returns.
		intr |= 0x100;
		if ((intr & 0x80) != 0) {
			cc |= 0x80;
			PUSHWORD(pc);
			PUSHWORD(u);
			PUSHWORD(y);
			PUSHWORD(x);
			PUSHBYTE(dp);
			PUSHBYTE(b);
			PUSHBYTE(a);
			PUSHBYTE(cc);
			cycle += 12;
		} else {
			cc &= 0x7f;
			PUSHWORD(pc);
			PUSHBYTE(cc);
			cycle += 3;
		}
		// On both paths FIRQ and IRQ are masked, the vector is loaded, and the pending FIRQ bit is
		// cleared.
		cc |= 0x50;
		pc= READW(0xfff6);
		intr &= ~0x0002;
	}
	
	/**
	* IRQ
	*/
	private void cpu_irq() {
		// Same full frame as NMI, but only IRQ is masked afterwards, so a FIRQ can still interrupt
		// the IRQ handler.
		intr |= 0x0100;
		cc |= 0x80;
		PUSHWORD(pc);
		PUSHWORD(u);
		PUSHWORD(y);
		PUSHWORD(x);
		PUSHBYTE(dp);
		PUSHBYTE(b);
		PUSHBYTE(a);
		PUSHBYTE(cc);
		cycle += 12;
		cc |= 0x10;
		pc = READW(0xfff8);
		intr &= ~0x0004;
	}
	
	/**
	* Initializes the CPU
	*/
	private void cpu_reset() {
		// cc 0x50 starts with FIRQ and IRQ masked, and intr = 0 drops every pending, waiting and
		// armed bit, so NMI stays off until S is loaded.
		cc = 0x50;
		a = 0;
		b = 0;
		dp = 0;
		x = 0;
		y = 0;
		u = 0;
		s = 0;
		ir = 0;
		intr = 0;
		cycle = 0;
		total = 0;

		// The reset vector is read big-endian from 0xfffe and 0xffff, so mem must already hold it.
		pc = (READB(0xfffe) << 8) | READB(0xffff);
	}

	/**
	* Executes single instruction line, serving pending interrupts first
	*/
	void exec() {
		// Priority is NMI, then FIRQ, then IRQ. Each pending line sets 0x40 even when it is masked
		// or not armed, and that is what releases a waiting SYNC.
		if ((intr & 1) != 0) { // NMI?
			intr |= 0x40;
			if ((intr & 0x10) != 0) { // Was reg S installed?
				// The interrupt entry runs first, and then, in the same call, execl runs the first
				// handler instruction; total grows by that instruction's cycle value.
				cpu_nmi();
				execl();
				total += cycle;
				return;
			}
		}
		if ((intr & 2) != 0) { // FIRQ?
			intr |= 0x40;
			// A masked FIRQ falls through, so a pending IRQ can still be checked.
			if ((cc & 0x40) == 0) { // FIRQ not masked?
				cpu_firq();
				execl();
				total += cycle;
				return;
			}
		}

		if ((intr & 4) != 0) { // IRQ?
			intr |= 0x40;
			if ((cc & 0x10) == 0) { // IRQ not masked?
				cpu_irq();
				execl();
				total += cycle;
				return;
			}
		}
		// No interrupt was taken, so one instruction runs and its cycles are added.
		execl();
		total += cycle;
	}
	
	/**
	* Sets the total number of CPU cycles
	*/
	void setTotal(int total) {
		// total is cleared by cpu_reset and otherwise grows only in exec.
		this.total = total;
	}
	
	/**
	* Gets the total number of CPU cycles
	*/
	int getTotal() {
		return total;
	}
	
	/**
	* Sets the CPU's interrupt states
	*/
	void setIntr(int intr) {
		// Masked to 16 bits, which is enough for every intr bit used here; the highest is 0x100.
		this.intr = intr & 0xffff;
	}

	/**
	* Gets the CPU's interrupt states
	*/
	int getIntr() {
		return intr & 0xffff;
	}
	
	/**
	* Sets the number of cycles taken by the last instruction or interrupt
	*/
	void setCycle(int cycle) {
		// execl overwrites cycle on the next instruction.
		this.cycle = cycle;
	}
	/**
	* Gets the number of cycles taken by the last instruction or interrupt
	*/
	int getCycle() {
		return cycle;
	}
	
	/**
	* Sets the CPU's flags
	*/
	void setCc(int cc) {
		// Stored flags are kept to 8 bits.
		this.cc = cc & 0xff;
	}
	
	/**
	* Gets the CPU's flags
	*/
	int getCc() {
		return cc & 0xff;
	}
	
	/**
	* Sets the CPU's effective address
	*/
	void setEa(int ea) {
		// Addressing helpers recompute ea before each use, so a value set here lasts only until
		// the next instruction that forms an address.
		this.ea = ea & 0xffff;
	}
	
	/**
	* Gets the CPU's effective address
	*/
	int getEa() {
		return ea & 0xffff;
	}
	
	/**
	* Sets the CPU's instruction register
	*/
	void setIr(int ir) {
		// execl overwrites ir on every fetch, and cpu_reset clears it.
		this.ir = ir & 0xff;
	}
	
	/**
	* Gets the CPU's instruction register
	*/
	int getIr() {
		return ir & 0xff;
	}
	
	/**
	* Sets the CPU's s-stack register
	*/
	void setS(int s) {
		// This setter does not set intr bit 0x10, so on its own it does not arm NMI.
		this.s = s & 0xffff;
	}
	
	/**
	* Gets the CPU's s-stack register
	*/
	int getS() {
		// Masked on read because the push and pull helpers can step the S field outside 16 bits.
		return s & 0xffff;
	}
	
	/**
	* Sets the CPU's u-stack register
	*/
	void setU(int u) {
		this.u = u & 0xffff;
	}
	
	/**
	* Gets the CPU's u-stack register
	*/
	int getU() {
		return u & 0xffff;
	}
	
	/**
	* Sets the CPU's x-pointer register
	*/
	void setX(int x) {
		this.x = x & 0xffff;
	}
	
	/**
	* Gets the CPU's x-pointer register
	*/
	int getX() {
		return x & 0xffff;
	}

	/**
	* Sets the CPU's y-pointer register
	*/
	void setY(int y) {
		this.y = y & 0xffff;
	}
	
	/**
	* Gets the CPU's y-pointer register
	*/
	int getY() {
		return y & 0xffff;
	}
	
	/**
	* Sets the CPU's program counter
	*/
	void setPc(int pc) {
		this.pc = pc & 0xffff;
	}
	
	/**
	* Gets the CPU's program counter
	*/
	int getPc() {
		// Short branches and LBRA add to pc without masking, so the getter masks to 16 bits.
		return pc & 0xffff;
	}
	
	/**
	* Sets the CPU's a register
	*/
	void setA(int a) {
		this.a = a & 0xff;
	}
	
	/**
	* Gets the CPU's a register
	*/
	int getA() {
		return a & 0xff;
	}
	
	/**
	* Sets the CPU's b register
	*/
	void setB(int b) {
		this.b = b & 0xff;
	}
	
	/**
	* Gets the CPU's b register
	*/
	int getB() {
		return b & 0xff;
	}
	
	/**
	* Sets the CPU's d register
	*/
	void setD(int d) {
		// Same split as the private d(int): mask to 16 bits, then the high byte goes to a and the
		// low byte to b.
		d &= 0xffff;
		a = d >>> 8;
		b = d & 0xff;
	}
	
	/**
	* Gets the CPU's d register
	*/
	int getD() {
		return (a << 8 | b) & 0xffff;
	}
	
	/**
	* Sets the CPU's data paging register
	*/
	void setDp(int dp) {
		// dp supplies the high byte of every direct-mode address.
		this.dp = dp & 0xff;
	}
	
	/**
	* Gets the CPU's data paging register
	*/
	int getDp() {
		return dp & 0xff;
	}
}
