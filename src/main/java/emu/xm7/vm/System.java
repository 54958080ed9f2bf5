package emu.xm7.vm;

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
		Base.vm = this;
		Base.schedule = schedule = new Schedule();
		Base.mainetc = mainetc = new Mainetc();
		Base.mainmem = mainmem = new Mainmem();
		Base.submem = submem = new Submem();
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

	public boolean save(String fname) {
		return false;
	}

	public boolean load(String fname) {
		return false;
	}
}
