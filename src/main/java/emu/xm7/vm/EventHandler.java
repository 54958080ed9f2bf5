package emu.xm7.vm;

/**
 * Receives the schedule's events. Returning false ends a repeating event.
 */
public interface EventHandler {
	/**
	 * callbackid is the value given to setevent; returning true keeps a repeating event going.
	 */
	boolean event(int callbackid);
}
