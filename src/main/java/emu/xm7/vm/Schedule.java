package emu.xm7.vm;

/**
 * Runs both CPUs against machine time and fires the timed events. Speeds are cycles per 10 ms
 * (17990 is 1.799 cycles per microsecond); speed_ratio scales them by 1/10000.
 */
public class Schedule extends Base {
	static final int EVENT_MAXNUM = 32;
	/** Longest stretch the CPUs run apart, so the two stay close to each other. */
	private static final int SLICE_MAX = 50;

	public boolean run_flag;
	public boolean stopreq_flag;
	public boolean cycle_steal = true;
	public int main_speed = 17990;
	public int mmr_speed = 15650;
	public int fmmr_speed = 20160;
	public int sub_speed = 19980;
	public int speed_ratio = 10000;

	/** Machine time in microseconds. */
	public long vmtime;
	private long main_rest;
	private long sub_rest;

	private final int[] ev_current = new int[EVENT_MAXNUM];
	private final int[] ev_reload = new int[EVENT_MAXNUM];
	private final int[] ev_callbackid = new int[EVENT_MAXNUM];
	private final EventHandler[] ev_handler = new EventHandler[EVENT_MAXNUM];

	boolean init() {
		run_flag = false;
		stopreq_flag = false;
		return true;
	}

	void reset() {
		main_rest = 0;
		sub_rest = 0;
	}

	/** Starts (or restarts) event id, repeating every us microseconds while it returns true. */
	public boolean setevent(int id, int us, EventHandler handler, int callbackid) {
		// An id outside 0-31 or a period of 0 or less is refused.
		if (id < 0 || id >= EVENT_MAXNUM || us <= 0) return false;
		ev_current[id] = us;
		ev_reload[id] = us;
		ev_handler[id] = handler;
		ev_callbackid[id] = callbackid;
		return true;
	}

	public boolean delevent(int id) {
		if (id < 0 || id >= EVENT_MAXNUM) return false;
		ev_handler[id] = null;
		ev_current[id] = 0;
		ev_reload[id] = 0;
		return true;
	}

	/** Re-attaches a handler to an event whose timing came from a state file. */
	public void handle(int id, EventHandler handler, int callbackid) {
		// Only an event that was running when the state was saved gets its handler back.
		if (ev_reload[id] == 0) return;
		ev_handler[id] = handler;
		ev_callbackid[id] = callbackid;
	}

	/** Machine time, the speeds in force and the event table; devices re-attach their handlers. */
	void state(State st) throws java.io.IOException {
		vmtime = st.l(vmtime);
		main_rest = st.l(main_rest);
		sub_rest = st.l(sub_rest);
		cycle_steal = st.b(cycle_steal);
		main_speed = st.i(main_speed);
		mmr_speed = st.i(mmr_speed);
		fmmr_speed = st.i(fmmr_speed);
		sub_speed = st.i(sub_speed);
		st.ints(ev_current);
		st.ints(ev_reload);
		st.ints(ev_callbackid);
		// Handlers are objects and cannot be stored; after a load only the events that their
		// devices re-attach will run.
		if (st.loading) java.util.Arrays.fill(ev_handler, null);
	}

	/** Main CPU cycles per 10 ms, from the speed in force. */
	int main_cycles() {
		int speed = main_speed;
		if (mmr.mmr_flag) speed = mmr.mmr_fast ? fmmr_speed : mmr_speed;
		// Without cycle stealing the CPU gets 12/20 of its speed: 17990 becomes 10794.
		if (!cycle_steal) speed = speed * 12 / 20;
		return speed;
	}

	/** Runs the machine for us microseconds of machine time; returns the time run. */
	public int exec(int us) {
		int done = 0;
		while (done < us) {
			// Each pass stops at the nearest event, but always runs at least 1 us, even for an
			// event already due.
			int step = Math.min(us - done, SLICE_MAX);
			for (int i = 0; i < EVENT_MAXNUM; i++) {
				if (ev_handler[i] != null && ev_current[i] < step) step = Math.max(ev_current[i], 1);
			}
			run_cpus(step, true);
			advance(step);
			done += step;
		}
		return done;
	}

	/** A short burst of both CPUs, beyond real time. */
	public void fullspeed() {
		exec(SLICE_MAX);
	}

	/** A short burst of the main CPU alone; the tape moves with it. */
	public void main_fullspeed() {
		run_cpus(SLICE_MAX, false);
		tape_advance(SLICE_MAX);
	}

	private void run_cpus(int us, boolean sub) {
		long ratio = speed_ratio;
		// Credit is speed x ratio x us in units of 1e-8 cycle. For example, 17990 x 10000 x 50 us
		// / 1e8 = 89.95 cycles. The last instruction's overshoot stays negative and is taken from
		// the next slice.
		main_rest += main_cycles() * ratio * us;
		while (main_rest > 0) {
			mainetc.intr_update();
			maincpu.cycle = 0;
			maincpu.exec();
			main_rest -= maincpu.cycle * 100000000L;
		}
		if (!sub) return;
		if (submem.sub_halted()) {
			// A halted sub CPU earns no credit, so it has no backlog to run when it resumes.
			sub_rest = 0;
			return;
		}
		sub_rest += sub_speed * ratio * us;
		while (sub_rest > 0) {
			mainetc.subintr_update();
			subcpu.cycle = 0;
			subcpu.exec();
			sub_rest -= subcpu.cycle * 100000000L;
			if (submem.sub_halted()) {
				sub_rest = 0;
				break;
			}
		}
	}

	private void tape_advance(int us) {
		if (!tapelp.tape_motor) return;
		tapelp.tape_subcnt += us;
		// The tape counter moves one step per 9 us, the T77 time unit; the remainder carries over.
		tapelp.tape_count += tapelp.tape_subcnt / 9;
		tapelp.tape_subcnt %= 9;
	}

	private void advance(int us) {
		vmtime += us;
		tape_advance(us);
		// All are counted down first, so an event that a handler sets starts counting in the next pass.
		for (int i = 0; i < EVENT_MAXNUM; i++) {
			if (ev_handler[i] != null) ev_current[i] -= us;
		}
		for (int i = 0; i < EVENT_MAXNUM; i++) {
			if (ev_handler[i] == null || ev_current[i] > 0) continue;
			EventHandler h = ev_handler[i];
			if (h.event(ev_callbackid[i])) {
				// The handler may have set the event anew; only an untouched one is reloaded.
				if (ev_current[i] <= 0) ev_current[i] += ev_reload[i];
				// An event overdue by more than one period starts over from a full period instead
				// of firing again and again.
				if (ev_current[i] <= 0) ev_current[i] = ev_reload[i];
			} else if (ev_handler[i] == h) {
				// The event ends unless its slot now holds another handler.
				delevent(i);
			}
		}
	}
}
