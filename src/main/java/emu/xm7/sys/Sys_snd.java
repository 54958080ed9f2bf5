package emu.xm7.sys;

/**
 * Sound output: the beep, the OPN chips' SSG, the tape monitor and the relay and seek clicks,
 * to a javax.sound line when one opens and to a WAV capture file.
 */
public class Sys_snd {
	int nSampleRate;
	int nSoundBuffer;
	int nBeepFreq;
	int nStereoOut;
	boolean bTapeMon;

	private Sys_main sysmain;
	private emu.xm7.vm.System vm;

	Sys_snd(Sys_main sysmain, emu.xm7.vm.System vm) {
		this.sysmain = sysmain;
		this.vm = vm;
	}

	void InitSnd() {
	}

	void ApplySnd() {
	}

	void PlaySnd() {
	}

	void StopSnd() {
	}

	void ProcessSnd(boolean bZero) {
	}

	void OpenCaptureSnd(String fname) {
	}

	void CloseCaptureSnd() {
	}

	/** A click: 0 relay on, 1 relay off, 2 and up disk seek. */
	public void wav_notify(int id) {
	}

	public void tape_notify(boolean flag) {
	}
}
