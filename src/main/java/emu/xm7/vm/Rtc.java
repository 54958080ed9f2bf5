package emu.xm7.vm;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * The calendar clock that the AV keyboard encoder reads. It runs on the host's clock from the
 * time it was last adjusted.
 */
public class Rtc extends Base {
	private LocalDateTime adjusted;
	private long adjusted_at;

	boolean init() {
		time_adjust();
		return true;
	}

	/** The calendar is battery backed: a machine reset leaves it running. */
	public void reset() {
	}

	/** Sets the calendar to the host's local time. */
	public void time_adjust() {
		adjusted = LocalDateTime.now();
		adjusted_at = java.lang.System.nanoTime();
	}

	LocalDateTime now() {
		// nanoTime is monotonic, so changing the host's wall clock after adjusting does not move
		// the calendar.
		return adjusted.plusNanos(java.lang.System.nanoTime() - adjusted_at);
	}

	/** The calendar as its distance from the host's clock. */
	void state(State st) throws IOException {
		// Only the lead or lag against the host's time is stored, so a loaded state keeps that
		// offset rather than the saved moment.
		long ahead = st.l(java.time.Duration.between(LocalDateTime.now(), now()).toNanos());
		adjusted = LocalDateTime.now().plusNanos(ahead);
		adjusted_at = java.lang.System.nanoTime();
	}
}
