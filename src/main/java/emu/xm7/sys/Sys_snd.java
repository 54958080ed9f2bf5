package emu.xm7.sys;

import emu.xm7.vm.Opn;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Sound output: the beep, the OPN chips' SSG, the tape monitor and the relay and seek clicks,
 * to a javax.sound line when one opens and to a WAV capture file. Both get 16-bit stereo at
 * nSampleRate, rendered up to the machine time at each slice.
 */
public class Sys_snd {
	private static final int BEEP_VOL = 4000;
	private static final int TAPE_VOL = 3000;
	private static final int CLICK_VOL = 8000;

	int nSampleRate;
	int nSoundBuffer;
	int nBeepFreq;
	int nStereoOut;
	boolean bTapeMon;

	private Sys_main sysmain;
	private emu.xm7.vm.System vm;

	private int rate;
	private long snd_pos;
	private SourceDataLine line;
	private boolean bPlay;
	RandomAccessFile capture;
	private int capture_rate;
	// per sample: OPN, WHG, THG, and the sounds common to both sides
	private int[][] mix = new int[4][0];
	private byte[] out = new byte[0];
	private long beep_cnt;
	private boolean beep_out;
	private int click_len, click_left, click_amp;
	// tape level changes with their machine time, since the last slice
	private final long[] tape_time = new long[256];
	private final boolean[] tape_lvl = new boolean[256];
	private int tape_num;
	private boolean tape_level;

	Sys_snd(Sys_main sysmain, emu.xm7.vm.System vm) {
		this.sysmain = sysmain;
		this.vm = vm;
	}

	void InitSnd() {
		rate = 0;
		line = null;
		capture = null;
	}

	/** Opens the line for the settings in force; with none (or rate 0) sound runs silently. */
	synchronized void ApplySnd() {
		if (line != null) line.close();
		line = null;
		// The capture is kept only while the rate is unchanged, because its header holds the rate.
		if (capture != null && capture_rate != nSampleRate) CloseCaptureSnd();
		rate = nSampleRate;
		// vmtime is in microseconds, so this is a sample index (1 s at 44100 Hz is 44100). Time
		// before the line opened is not rendered.
		snd_pos = vm.schedule.vmtime * rate / 1000000;
		if (rate == 0) return;
		try {
			AudioFormat fmt = new AudioFormat(rate, 16, 2, true, false);
			line = AudioSystem.getSourceDataLine(fmt);
			// The buffer is in bytes: samples for nSoundBuffer ms times 4 (16-bit stereo). 44100
			// Hz and 100 ms give 17640 bytes.
			line.open(fmt, rate * nSoundBuffer / 1000 * 4);
		} catch (Exception e) {
			line = null;
			return;
		}
		PlaySnd();
	}

	/** Starts the line, half its buffer ahead in silence when it is empty. */
	synchronized void PlaySnd() {
		bPlay = true;
		if (line == null) return;
		int size = line.getBufferSize();
		// Clearing the low bits keeps whole 4-byte frames. The half buffer of silence gives the
		// first slices room to arrive.
		if (line.available() == size) line.write(new byte[size / 2 & ~3], 0, size / 2 & ~3);
		line.start();
	}

	synchronized void StopSnd() {
		bPlay = false;
		if (line == null) return;
		line.stop();
		line.flush();
	}

	/** Renders the samples up to the machine time. Stopped, machine time stands still. */
	synchronized void ProcessSnd(boolean bZero) {
		if (rate == 0) return;
		long target = vm.schedule.vmtime * rate / 1000000;
		int n = (int) (target - snd_pos);
		long pos = snd_pos;
		snd_pos = target;
		// Nothing is rendered if time stood still or went back, or if more than a second is
		// pending. The position just resyncs, and queued tape changes are dropped.
		if (n <= 0 || n > rate) {
			tape_num = 0;
			return;
		}
		// The buffers only grow; otherwise only the first n samples are cleared.
		if (mix[0].length < n) {
			mix = new int[4][n];
			out = new byte[n * 4];
		} else {
			for (int[] m : mix) Arrays.fill(m, 0, n, 0);
		}
		Opn[] chips = { vm.opn, vm.whg, vm.thg };
		for (int c = 0; c < 3; c++) {
			if (chips[c].enabled()) chips[c].render(mix[c], n, rate);
		}
		render_common(mix[3], n, pos);
		ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) {
			int a = mix[0][i], w = mix[1][i], t = mix[2][i], c = mix[3][i];
			// Stereo modes: 0 all on both sides; 1 OPN+THG left, WHG right; 2 the same swapped; 3
			// OPN+WHG left, THG right. The common sounds go to both sides.
			int side = nStereoOut == 3 ? t : w;
			int l = a + w + t - side + c, r = side + c;
			if (nStereoOut == 0) l = r = a + w + t + c;
			if (nStereoOut == 2) {
				r = l;
				l = side + c;
			}
			// Sums are clamped so an overflow saturates instead of wrapping in the short.
			b.putShort((short) Math.max(-32768, Math.min(32767, l)));
			b.putShort((short) Math.max(-32768, Math.min(32767, r)));
		}
		if (capture != null) {
			try {
				capture.write(out, 0, n * 4);
			} catch (IOException e) {
				CloseCaptureSnd();
			}
		}
		// Only what the line takes without blocking is written, in whole frames; the rest is
		// dropped. The capture still gets every sample.
		if (line != null && bPlay) line.write(out, 0, Math.min(n * 4, line.available() & ~3));
	}

	/** The beep at nBeepFreq, the tape level while monitored, and a decaying click. */
	private void render_common(int[] buf, int n, long pos) {
		int k = 0;
		for (int i = 0; i < n; i++) {
			if (vm.mainetc.beep_flag) {
				// The output flips once per rate / (2 * nBeepFreq) samples, so a full period is
				// nBeepFreq Hz. At 1200 Hz and 48000 Hz it flips every 20 samples.
				beep_cnt += 2L * nBeepFreq;
				while (beep_cnt >= rate) {
					beep_cnt -= rate;
					beep_out = !beep_out;
				}
				buf[i] += beep_out ? BEEP_VOL : -BEEP_VOL;
			}
			// t is in microseconds like tape_time. Changes up to t apply in order, and tape_level
			// carries into the next slice.
			long t = (pos + i) * 1000000 / rate;
			while (k < tape_num && tape_time[k] <= t) tape_level = tape_lvl[k++];
			if (bTapeMon && vm.tapelp.tape_motor) buf[i] += tape_level ? TAPE_VOL : -TAPE_VOL;
			// The click decays linearly from click_amp to 0 over click_len samples.
			if (click_left > 0) buf[i] += click_amp * click_left-- / click_len;
		}
		tape_num = 0;
	}

	synchronized void OpenCaptureSnd(String fname) {
		CloseCaptureSnd();
		if (rate == 0) return;
		try {
			capture = new RandomAccessFile(fname, "rw");
			capture.setLength(0);
			capture_rate = rate;
			// The header first holds length 0; CloseCaptureSnd writes the real lengths.
			capture.write(wav_header(0));
		} catch (IOException e) {
			capture = null;
		}
	}

	/** Writes the lengths into the header and closes the file. */
	synchronized void CloseCaptureSnd() {
		if (capture == null) return;
		try {
			// The data length is the file size less the 44-byte header.
			int len = (int) capture.length() - 44;
			capture.seek(0);
			capture.write(wav_header(len));
			capture.close();
		} catch (IOException e) {
		}
		capture = null;
	}

	/** A 44-byte PCM WAV header: 16-bit stereo at the capture's rate, len data bytes. */
	private byte[] wav_header(int len) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16);
		b.putShort((short) 1).putShort((short) 2).putInt(capture_rate).putInt(capture_rate * 4);
		b.putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(len);
		return b.array();
	}

	/** A click: 0 relay on, 1 relay off, 2 and up disk seek. */
	public void wav_notify(int id) {
		// A seek click lasts 1 ms and a relay click 3 ms, at least one sample: 44 or 132 samples
		// at 44100 Hz.
		click_len = click_left = Math.max(1, rate * (id >= 2 ? 1 : 3) / 1000);
		click_amp = id == 1 ? -CLICK_VOL : CLICK_VOL;
	}

	/** The tape's level now (while the monitor is on); only changes are kept. */
	public void tape_notify(boolean flag) {
		// Compared with the last queued level, or the current one if none is queued. Beyond 256
		// changes in a slice, the rest are dropped.
		if (tape_num < tape_time.length && flag != (tape_num > 0 ? tape_lvl[tape_num - 1] : tape_level)) {
			tape_time[tape_num] = vm.schedule.vmtime;
			tape_lvl[tape_num++] = flag;
		}
	}
}
