package emu.xm7.vm;

import emu.xm7.sys.File;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The emulated machine: builds and wires the CPUs, memories and devices. Inside this package
 * System is this class; the JDK's is java.lang.System.
 */
public class System {
	public Schedule schedule;
	public Mainetc mainetc;
	public Mainmem mainmem;
	public Submem submem;
	public Cpu maincpu;
	public Cpu subcpu;
	public Tapelp tapelp;
	public Display display;
	public Ttlpalet ttlpalet;
	public Apalet apalet;
	public Multipag multipag;
	public Keyboard keyboard;
	public Rtc rtc;
	public Fdc fdc;
	public Opn opn;
	public Whg whg;
	public Thg thg;
	public Mouse mouse;
	public Mmr mmr;

	/** 0 BASIC, 1 DOS; read at reset. */
	public int boot_mode;
	/** 1 FM-7, 2 FM77AV, 3 FM77AV40EX. */
	public int fm7_ver = 3;
	/** Set by reset, cleared by the scheduler thread. */
	public boolean reset_flag;

	public System() {
		// Devices reach one another through Base's static fields, so the latest System built takes
		// over the wiring of all of them.
		Base.vm = this;
		Base.schedule = schedule = new Schedule();
		Base.mainetc = mainetc = new Mainetc();
		Base.mainmem = mainmem = new Mainmem();
		Base.submem = submem = new Submem();
		// Each CPU is built on its memory, so that memory must already exist.
		Base.maincpu = maincpu = new Cpu(mainmem);
		Base.subcpu = subcpu = new Cpu(submem);
		Base.tapelp = tapelp = new Tapelp();
		Base.display = display = new Display();
		Base.ttlpalet = ttlpalet = new Ttlpalet();
		Base.apalet = apalet = new Apalet();
		Base.multipag = multipag = new Multipag();
		Base.keyboard = keyboard = new Keyboard();
		Base.rtc = rtc = new Rtc();
		Base.fdc = fdc = new Fdc();
		Base.opn = opn = new Opn();
		Base.whg = whg = new Whg();
		Base.thg = thg = new Thg();
		Base.mouse = mouse = new Mouse();
		Base.mmr = mmr = new Mmr();
	}

	/** Loads the ROM files and sets up every device; false when a ROM file is missing. */
	public boolean init() {
		// The ROMs come first, and a missing one stops init before any device is set up.
		if (!mainmem.init() || !submem.init()) return false;
		return schedule.init() && mainetc.init() && tapelp.init() && display.init()
				&& ttlpalet.init() && apalet.init() && multipag.init() && keyboard.init()
				&& rtc.init() && fdc.init() && opn.init() && whg.init() && thg.init()
				&& mouse.init() && mmr.init();
	}

	public void reset() {
		schedule.reset();
		mainetc.reset();
		mmr.reset();
		mainmem.reset();
		submem.reset();
		tapelp.reset();
		display.reset();
		ttlpalet.reset();
		apalet.reset();
		multipag.reset();
		keyboard.reset();
		rtc.reset();
		fdc.reset();
		opn.reset();
		whg.reset();
		thg.reset();
		mouse.reset();
		maincpu.reset();
		subcpu.reset();
		reset_flag = true;
	}

	/** Restarts the main CPU from its reset vector, keeping memory and devices. */
	public void hotreset() {
		maincpu.reset();
		reset_flag = true;
	}

	public void cleanup() {
		tapelp.cleanup();
		fdc.cleanup();
	}

	/** A state file starts with this header and the format version (Tapelp needs 200 or more). */
	private static final String STATE_HEADER = "FM-7 VM STATE   ";
	private static final int STATE_VERSION = 200;

	public boolean save(String fname) {
		RandomAccessFile fileh = File.open(fname, 2, true);
		if (fileh == null) return false;
		try {
			// The header is 16 bytes, followed by the version as a big-endian int.
			fileh.write(Util.str2byt(STATE_HEADER));
			fileh.writeInt(STATE_VERSION);
			state(new State(fileh, false), STATE_VERSION);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			File.close(fileh);
		}
	}

	/**
	 * Refuses a file without the header. A file that ends early is refused too, and the machine
	 * goes back to the state it had, which is kept in a temporary file while loading.
	 */
	public boolean load(String fname) {
		// The header is checked first, so a wrong file leaves the machine untouched.
		if (!load_state(fname, true)) return false;
		java.io.File backup = null;
		try {
			backup = java.io.File.createTempFile("state", ".xm7");
			// The current machine goes to a temporary file first; if that fails, nothing is
			// loaded.
			if (!save(backup.getPath())) return false;
			if (load_state(fname, false)) return true;
			// A partly read file has already changed some devices, so the backup is read back over
			// them.
			load_state(backup.getPath(), false);
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (backup != null) backup.delete();
			// The screen is redrawn after any attempt past the header check, since a load may have
			// changed display state.
			Base.sysmain.sys_dsp.display_notify();
		}
	}

	/** Reads a state file; with check only, just its header. */
	private boolean load_state(String fname, boolean check) {
		RandomAccessFile fileh = File.open(fname, 1);
		if (fileh == null) return false;
		try {
			byte[] header = new byte[16];
			fileh.readFully(header);
			int ver = fileh.readInt();
			// Both the text and the version must match exactly, so any other version is refused.
			if (!STATE_HEADER.equals(new String(header, StandardCharsets.UTF_8)) || ver != STATE_VERSION) {
				return false;
			}
			if (!check) state(new State(fileh, true), ver);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			File.close(fileh);
		}
	}

	/** The whole machine in one fixed order. */
	private void state(State st, int ver) throws IOException {
		// Save and load walk this same order. Adding or moving a field makes older files
		// unreadable unless STATE_VERSION changes.
		boot_mode = st.i(boot_mode);
		fm7_ver = st.i(fm7_ver);
		schedule.state(st);
		cpu_state(st, maincpu);
		cpu_state(st, subcpu);
		mainmem.state(st);
		submem.state(st);
		mainetc.state(st);
		mmr.state(st);
		display.state(st);
		ttlpalet.state(st);
		apalet.state(st);
		multipag.state(st);
		keyboard.state(st);
		rtc.state(st);
		fdc.state(st);
		opn.state(st);
		whg.state(st);
		thg.state(st);
		mouse.state(st);
		// The tape writes its own format straight to the file and reads it back by version.
		if (st.loading ? !tapelp.load(st.fileh, ver) : !tapelp.save(st.fileh)) {
			throw new IOException("tape state");
		}
	}

	private static void cpu_state(State st, Cpu cpu) throws IOException {
		cpu.setA(st.i(cpu.getA()));
		cpu.setB(st.i(cpu.getB()));
		cpu.setDp(st.i(cpu.getDp()));
		cpu.setX(st.i(cpu.getX()));
		cpu.setY(st.i(cpu.getY()));
		cpu.setU(st.i(cpu.getU()));
		cpu.setS(st.i(cpu.getS()));
		cpu.setPc(st.i(cpu.getPc()));
		cpu.setCc(st.i(cpu.getCc()));
		cpu.setIntr(st.i(cpu.getIntr()));
		cpu.setCycle(st.i(cpu.getCycle()));
		cpu.setTotal(st.i(cpu.getTotal()));
		cpu.setEa(st.i(cpu.getEa()));
		cpu.setIr(st.i(cpu.getIr()));
	}
}
