/*
 * Emulates a cassette tape and a parallel printer behind ports 0xFD00 to 0xFD02. A tape image is a
 * 16-byte header followed by big-endian 16-bit words, each with a level in bit 15 and a duration
 * in the low 15 bits, and 0x0000 serves as a mark. readb consumes these words through tape_input
 * as tape_count grows. Level changes written to 0xFD00 are encoded by tape_output into a
 * 0x1000-entry buffer, and tape_flush writes that buffer to the file. Printer bytes latched at
 * 0xFD01 go to the system printer file on a strobe edge; init must run before use, and save and
 * load share one fixed field order.
 */
package emu.xm7.vm;

import emu.xm7.sys.File;

import java.io.IOException;
import java.io.RandomAccessFile;

@SuppressWarnings({"PointlessBitwiseExpression", "PointlessArithmeticExpression"})
public
class Tapelp extends Base implements EventHandler{

    // Input level from the last word tape_input decoded; reported in bit 7 of port 0xFD02.
    private boolean tape_in;
    // Output level from bit 0 of the last write to 0xFD00; each change records the period that
    // just ended.
    private boolean tape_out;
    public boolean tape_motor;
    public boolean tape_rec;
    // Set when the image opened only in the fallback mode; tape_output and tape_mark then do
    // nothing.
    public boolean tape_writep;
    // Count accumulated for the current level: tape_input subtracts word durations from it, and
    // tape_output stores it as one word and then zeroes it.
    int tape_count;
    // Zeroed together with tape_count and saved as one byte.
    int tape_subcnt;
    // Open tape image, or null when none; with null, the tape methods skip all file access.
    public RandomAccessFile tape_fileh;
    // Byte position of the next word in the image: 16 right after the header, and kept even by
    // two-byte steps.
    public int tape_offset;
    private String tape_fname;
    // Part of the current input word's duration not yet covered by tape_count.
    private int tape_incnt;
    // Image size in bytes, taken from the file on open and raised when recording passes the end.
    private int tape_fsize;
    // Set by a peek in tape_input, so repeat peeks skip the file until a real read.
    private boolean tape_fetch;
    // Bytes waiting to be written, one per entry and two per word.
    private int [] tape_savebuf;
    private int tape_saveptr;
    // When set, starting the motor schedules event 17, whose handler feeds the tape level to the
    // sound code.
    public boolean tape_monitor;
    // When set, motor start and stop send wav_notify 0 and 1.
    public boolean tape_sound;


    // When false, port 0xFD02 reports joystick lines in its low bits instead of printer status.
    public boolean lp_use;
    // Byte latched from port 0xFD01; it is printed on a strobe and also selects joystick lines in
    // readb.
    private int lp_data;
    private boolean lp_busy;
    private boolean lp_error;
    private boolean lp_pe;
    private boolean lp_ackng;
    // Cleared by bit 7 of a 0xFD00 write; strobes print only while this is set.
    private boolean lp_online;
    // Strobe line from bit 6 of 0xFD00; a byte prints when it falls from set to clear.
    private boolean lp_strobe;
    private RandomAccessFile lp_fileh;
    private String lp_fname;

    private final int tape_outsnd = 0;

    Tapelp                                                  ( )
    {   }

    // Sets the tape to no file and no motor, turns the printer on with the file name "lpr", and
    // allocates the recording buffer. It must run before cleanup, which asserts that the buffer
    // exists, and before any recording.
    boolean init                                            ( )
    {
        int size;


        tape_savebuf = null;
        tape_fileh = null;
        tape_fname = null;
        tape_offset = 0;
        tape_fsize = 0;
        tape_writep = false;
        tape_fetch = false;
        tape_saveptr = 0;
        tape_monitor = false;
        tape_motor = false;
        tape_sound = false;

        lp_use = true;
        lp_fileh = null;
        // Opens the printer file right away through lp_setfile.
        lp_setfile("lpr");


        // Same size at which tape_int_write flushes, so the buffer never overflows.
        size = 0x1000;
        tape_savebuf = new int[size];
        if (tape_savebuf == null )
        {
            return false;
        }

        return true;
    }


    // Runs cleanup when the object is collected; any Throwable from the superclass finalizer is
    // ignored.
    public void finalize                                       ()
    {
        cleanup();
        try {
            super.finalize();
        } catch (Throwable ignored) {
        }

    }


    // Flushes and closes the tape, stops the motor, and closes the printer file, then asks the
    // printer code to remove it whenever a printer name is set.
    void cleanup                                            ( )
    {
        assert tape_savebuf != null;

        if (tape_fileh != null )
        {
            // Buffered words must be written before the handle closes, or they would be lost.
            tape_flush();
            emu.xm7.sys.File.close(tape_fileh);
            tape_fileh = null;
        }

        tape_motor = false;


        if (lp_fileh != null )
        {
            sysmain.sys_lpr.closefile();
            lp_fileh = null;
        }


        // After the block above, lp_fileh is null, so this runs whenever a printer name is set.
        if (lp_fileh == null && lp_fname != null )
        {
            sysmain.sys_lpr.removefile();
        }

        if (tape_savebuf != null ) {
            Util.free(tape_savebuf);
        }
    }

    // Returns tape and printer lines to their power-on state while keeping the open files,
    // tape_offset and tape_fsize.
    void reset                                              ( )
    {
        // Flushes before tape_rec is cleared below, since tape_flush writes only while recording.
        tape_flush();


        // Tells the sound code the motor stopped, as a motor-off write to 0xFD00 does.
        if (tape_motor && tape_sound ) {
            sysmain.sys_snd.wav_notify(1);
        }


        tape_motor = false;
        tape_rec = false;
        tape_count = 0;
        // Input reads high until a word is decoded.
        tape_in = true;
        tape_out = false;
        tape_incnt = 0;
        tape_subcnt = 0;
        tape_fetch = false;


        lp_busy = false;
        lp_error = false;
        // With lp_ackng true, bit 2 of 0xFD02 reads clear.
        lp_ackng = true;
        lp_pe = false;
        lp_online = false;
        lp_strobe = false;
    }

    // Sends one byte to the printer file, opening it first if a name is set but no file is open;
    // with no name or a failed open, the byte is dropped.
    private void lp_output                                  ( int dat )
    {
        if (lp_fileh == null && lp_fname != null ) {
            lp_fileh = sysmain.sys_lpr.openfile(lp_fname);
        }


        if (lp_fileh == null ) {
            return;
        }

        sysmain.sys_lpr.writefile(dat);
    }

    // Closes any open printer file, then stores the new name and opens it at once; null clears the
    // name, so lp_output drops bytes.
    public void lp_setfile                                  (String fname )
    {
        if (lp_fileh != null )
        {
            sysmain.sys_lpr.closefile();
            lp_fileh = null;
        }


        if (fname == null ) {
            lp_fname = null;
            return;
        }


        lp_fname = fname;
        if (lp_fileh == null && lp_fname != null ) {
            lp_fileh = sysmain.sys_lpr.openfile(lp_fname);
        }
    }

    // Prints only when the printer is in use and a file is open.
    public void lp_print                                    ( )
    {
        if (lp_use && lp_fileh != null ) {
            sysmain.sys_lpr.printfile();
        }
    }


    // Writes the buffered bytes when a tape is open and recording is on, and empties the buffer in
    // every case, so bytes buffered while not recording are discarded.
    private void tape_flush                                 ( )
    {
        if (tape_fileh != null && tape_rec && tape_saveptr > 0 ) {
            emu.xm7.sys.File.write(tape_fileh, tape_savebuf, tape_saveptr);
        }
        tape_saveptr = 0;
    }


    // Appends one byte to the recording buffer and flushes once it holds 0x1000 bytes (0x800
    // words).
    private void tape_int_write                             ( int dat )
    {
        tape_savebuf[tape_saveptr++] = dat;
        if (tape_saveptr >= 0x1000 ) {
            tape_flush();
        }
    }


    // Brings tape_in up to date by consuming words until their durations cover tape_count; flag
    // true advances tape_offset. For example, take tape_count 100, tape_incnt 0 and the words
    // 0x8030 then 0x0040. The first word sets tape_in and leaves tape_count at 52. The second
    // clears tape_in, sets tape_incnt to 64 - 52 = 12 and tape_count to 0, and the loop ends.
    private void tape_input                                 ( boolean flag )
    {
        int[] high = new int[1];
        int[]  low = new int[1];
        int dat = 0;

        // A stopped motor or a recording tape yields no input.
        if (!tape_motor ) { return; }
        if (tape_rec ) {
            return;
        }

        if (!flag && tape_fetch ) {
            return;
        }

        while (tape_count >= tape_incnt )
        {
            tape_count -= tape_incnt;
            tape_incnt = 0;
            // If no word can be read below, the input stays low.
            tape_in = false;

            if (tape_fileh == null ) {
                return;
            }
            if (tape_offset >= tape_fsize ) {
                return;
            }
            if (!emu.xm7.sys.File.seek(tape_fileh, tape_offset) ) {
                return;
            }

            if (!emu.xm7.sys.File.read(tape_fileh,  high,  1) ) {
                return;
            }
            if (!emu.xm7.sys.File.read(tape_fileh,  low,  1) ) {
                return;
            }
            // Bytes are big-endian; bit 15 is the level and the low 15 bits are the duration.
            dat = high[0] * 0x100 + low[0];
            if (dat > 0x7fff ) {
                tape_in = true;
            }
            // A peek (flag false) reads the level without advancing tape_offset, and puts the file
            // back there for a recording. It sets tape_fetch so later peeks return early until a
            // real read (flag true) consumes the word.
            tape_fetch = !flag;


            if (!flag ) {
                emu.xm7.sys.File.seek(tape_fileh, tape_offset);
                return;
            }


            tape_incnt = dat & 0x7fff;
            // The duration either uses up part of tape_count and loops for the next word, or
            // outlasts it and leaves the rest in tape_incnt.
            if (tape_count > tape_incnt )
            {
                tape_count -= tape_incnt;
                tape_incnt = 0;
            }
            else
            {
                tape_incnt -= tape_count;
                tape_count = 0;
            }
            tape_offset += 2;
        }
    }


    // Records the period that just ended as one word: tape_count clamped to 0x7fff, with bit 15
    // set when flag says the level was high. For example, a count of 300 at low level gives 0x012C
    // (bytes 0x01, 0x2C), and 0x9000 at high level gives 0xFFFF.
    private void tape_output                                ( boolean flag )
    {
        if (!tape_motor ) {
            return;
        }

        if (!tape_rec ) {
            return;
        }

        // A zero count writes nothing; a low zero would otherwise encode as 0x0000, the word
        // tape_rew and tape_ff treat as a mark.
        if (tape_count == 0 ) {
            return;
        }

        // Under write protection, tape_count keeps growing because the reset below is skipped.
        if (tape_writep ) {
            return;
        }

        int dat = tape_count;

        if (dat >= 0x8000 ) {
            dat = 0x7fff;
        }

        if (flag ) { dat |= 0x8000; }

        int high = dat >> 8;
        int low = dat & 0xff;
        if (tape_fileh != null ) {
            tape_int_write(high);
            tape_int_write(low);
            // tape_offset counts buffered bytes too, so it may run ahead of the file until the
            // next flush.
            tape_offset += 2;
            if (tape_offset >= tape_fsize ) {
                tape_fsize = tape_offset;
            }
        }

        tape_count = 0;
        tape_subcnt = 0;
    }


    // Writes a 0x0000 mark word at the recording position, under the same motor, record and
    // write-protect conditions as tape_output.
    private void tape_mark                                  ( )
    {
        if (!tape_motor ) {
            return;
        }

        if (!tape_rec ) {
            return;
        }

        if (tape_writep ) {
            return;
        }

        if (tape_fileh != null ) {
            tape_int_write(0x00);
            tape_int_write(0x00);
            tape_offset += 2;
            if (tape_offset >= tape_fsize ) {
                tape_fsize = tape_offset;
            }
        }
    }

    // Steps back one word at a time and stops either on the first 0x0000 word, with tape_offset on
    // it, or at offset 16. For example, with marks at 16 and 100 and tape_offset 200, one call
    // leaves tape_offset at 100 and the next leaves it at 16.
    public void tape_rew                                    ( )
    {
        int dat = 0;

        if (tape_fileh == null ) {
            return;
        }

        assert tape_fsize >= 16;
        assert tape_offset >= 16;
        assert (tape_fsize & 1) == 0;
        assert (tape_offset & 1) == 0;

        // Buffered words are written first, so the backward scan reads them from the file.
        tape_flush();


        while (true)
        {

            if (tape_offset <= 16 ) {
                return;
            }

            tape_offset -= 2;
            if (!emu.xm7.sys.File.seek(tape_fileh, tape_offset) ) {
                return;
            }
            int t[] = new int[2];
            emu.xm7.sys.File.read(tape_fileh, t, 2);
            dat = (t[0] << 8 | t[1]) & 0xFFFF;

            if (dat == 0x0000 )
            {
                // Seeks back over the word just read, so the file position matches tape_offset.
                emu.xm7.sys.File.seek(tape_fileh, tape_offset);
                return;
            }


            if (emu.xm7.sys.File.seek(tape_fileh, tape_offset) ) {
            } else {
                break;
            }


        }
    }


    // Skips the word at tape_offset, scans forward for a 0x0000 word and leaves tape_offset just
    // after it; with no later mark, it stops at tape_fsize. For example, marks at 16 and 100 with
    // tape_offset 16 give a final tape_offset of 102.
    public void tape_ff                                     ( )
    {
        int dat = 0;

        if (tape_fileh == null ) {
            return;
        }

        assert tape_fsize >= 16;
        assert tape_offset >= 16;
        assert (tape_fsize & 1) == 0;
        assert (tape_offset & 1) == 0;

        tape_flush();


        while (true)
        {

            if (tape_offset >= tape_fsize ) {
                return;
            }

            tape_offset += 2;
            if (tape_offset >= tape_fsize ) {
                return;
            }
            if (!emu.xm7.sys.File.seek(tape_fileh, tape_offset) ) {
                return;
            }
            int t[] = new int[2];
            emu.xm7.sys.File.read(tape_fileh, t, 2);
            dat = (t[0] << 8 | t[1]) & 0xFFFF;

            if (dat == 0x0000 ) {
                break;
            }
        }

        tape_offset += 2;
        if (tape_offset >= tape_fsize ) {
            tape_fsize = tape_offset;
        }
    }


    // Closes the current tape, flushing its buffer, and opens the named image; null only closes.
    // If the first open mode fails, the file opens in the other mode and is marked
    // write-protected. An image whose first 16 bytes differ from the header string is closed
    // again; recording is then switched off and the counts cleared.
    public void tape_setfile                                (String fname )
    {
        String header = "XM7 TAPE IMAGE 0";

        // One byte longer than the header, and zeroed before the read.
        byte buf[] = new byte[17];
        if (tape_fileh != null )
        {
            tape_flush();
            emu.xm7.sys.File.close(tape_fileh);
            tape_fileh = null;
            tape_writep = false;
        }


        if (fname == null ) {
            tape_fname = null;
        }
        else {
            tape_fname = fname;
        }

        if (tape_fname != null ) {
            tape_fileh = emu.xm7.sys.File.open(tape_fname, 3);
            if (tape_fileh != null ) {
                tape_writep = false;
            }
            else {
                tape_fileh = emu.xm7.sys.File.open(tape_fname, 1);
                tape_writep = true;
            }
        }


        if (tape_fileh != null )
        {
            Util.memset(buf, (byte) 0, buf.length);
            emu.xm7.sys.File.read(tape_fileh, buf, 16);
            String tape_header = Util.byt2str(buf);

            if (!header.equals(tape_header) )
            {
                emu.xm7.sys.File.close(tape_fileh);
                tape_fileh = null;
                tape_writep = false;
            }
        }


        tape_setrec(false);
        tape_count = 0;
        tape_incnt = 0;
        tape_subcnt = 0;

        // With no file open, tape_fsize and tape_offset keep their old values.
        if (tape_fileh != null )
        {
            tape_fsize = emu.xm7.sys.File.getsize(tape_fileh);
            tape_offset = 0x0010;
        }
    }


    // With the motor stopped, the flag is only stored, and the motor start in writeb writes the
    // mark. With the motor running, turning recording on writes a mark at once, and turning it off
    // flushes first because tape_flush writes only while recording.
    public void tape_setrec                                 ( boolean flag )
    {

        if (!tape_motor || tape_rec ) {
            if (tape_motor && tape_rec ) {
                if (!flag ) {
                    tape_flush();
                }
            }

            tape_rec = flag;
            return;
        }

        if (flag ) {
            tape_rec = true;
            tape_mark();
        }
    }

    /*
    tapelp - イベントコールバック
    */

    public boolean event( int callbackid ) {
        // Runs as the event handler registered in writeb. A running motor sends the output level
        // while recording on a writable tape, and otherwise sends the input level after a peek
        // that leaves tape_offset in place. Always returns true.
        if (tape_motor ) {

            if (tape_rec ) {
                if (!tape_writep ) {
                    sysmain.sys_snd.tape_notify(tape_out);
                }
            }
            else {
                tape_input(false);
                sysmain.sys_snd.tape_notify(tape_in);
            }
        }

        return true;
    }

    /*
    tapelp - メモリリード(1バイト)
    */
    boolean readb                                           ( int addr, IntHolder dat )
    {
        // Only 0xFD02 is handled; other addresses return false and leave dat untouched.
        if (!(addr == 0xFD02) ) {
            return false;
        }

        // Bits 4 to 6 always read as set.
        int ret = 0x70;

        // Bits 0 and 3 follow lp_busy and lp_pe directly, while bits 1 and 2 are set when lp_error
        // and lp_ackng are clear.
        if (lp_busy ) {
            ret |= 0x01;
        }

        if (!lp_error ) {
            ret |= 0x02;
        }

        if (!lp_ackng ) {
            ret |= 0x04;
        }
        if (lp_pe ) {
            ret |= 0x08;
        }


        // Without the printer, bits 0 to 3 read set, and bit 3 drops when any lp_data bit 0 to 5
        // is clear while its paired joystick bit (0x08, 0x04, 0x01, 0x02, 0x20, 0x10 in order) is
        // set. For example, lp_data 0xFE with joystick 0x08 gives 0x77 before bit 7.
        if (!lp_use )
        {


            ret |= 0x0f;
            int joy = sysmain.sys_kbd.joy_request(2);
            if ((lp_data &  0x01) == 0 ) {
                if ((joy &  0x08) != 0 ) {
                    ret &= ~0x08;
                }
            }
            if ((lp_data &  0x02) == 0 ) {
                if ((joy &  0x04) != 0 ) {
                    ret &= ~0x08;
                }
            }
            if ((lp_data &  0x04) == 0 ) {
                if ((joy &  0x01) != 0 ) {
                    ret &= ~0x08;
                }
            }
            if ((lp_data &  0x08) == 0 ) {
                if ((joy &  0x02) != 0 ) {
                    ret &= ~0x08;
                }
            }
            if ((lp_data &  0x10) == 0 ) {
                if ((joy &  0x20) != 0 ) {
                    ret &= ~0x08;
                }
            }
            if ((lp_data &  0x20) == 0 ) {
                if ((joy &  0x10) != 0 ) {
                    ret &= ~0x08;
                }
            }
        }

        // This is a real read, so polling this port is what advances the tape; bit 7 is the input
        // level.
        tape_input(true);
        if (tape_in ) {
            ret |= 0x80;
        }

        dat.value = ret;
        return true;
    }

    /*
    tapelp - メモリライト(1バイト)
    */
    boolean writeb                                          ( int addr, int dat )
    {
        // Handles the control port 0xFD00 and the printer data latch 0xFD01; any other address
        // returns false.
        switch (addr) {
            case 0xFD00:

                // Bit 7 set takes the printer offline.
                if ((dat & 0x80) != 0 ) {
                    lp_online = false;
                }
                else {
                    lp_online = true;
                }

                if ((dat & 0x40) != 0 ) {
                    lp_strobe = true;
                }
                else {
                    // A byte prints once, on the fall of the strobe, and only while the printer is
                    // online.
                    if (lp_strobe && lp_online )
                    {
                        lp_output(lp_data);

                        mainetc.lp();
                    }
                    lp_strobe = false;
                }


                // Bit 0 is the tape output level; a rise records the low period that ended by
                // passing false, and a fall passes true.
                if ((dat & 0x01) != 0 ) {
                    if (!tape_out ) {
                        tape_output(false);
                    }

                    tape_out = true;
                }
                else {
                    if (tape_out ) {
                        tape_output(true);
                    }

                    tape_out = false;
                }

                // Bit 1 runs the motor. Starting it clears the counts so timing begins now, writes
                // a mark if recording was already selected, and schedules event 17 when
                // monitoring.
                if ((dat & 0x02) != 0 )
                {
                    if (!tape_motor )
                    {
                        tape_count = 0;
                        tape_subcnt = 0;
                        tape_motor = true;

                        if (tape_rec ) {
                            tape_mark();
                        }

                        if (tape_monitor ) {
                            schedule.setevent(17, 40, this, 0);
                        }

                        if (tape_sound ) {
                            sysmain.sys_snd.wav_notify(0);
                        }
                    }
                }
                else
                {
                    // Stopping notifies the sound code only if the motor was running, removes
                    // event 17, and flushes while tape_rec is still set.
                    if (tape_motor && tape_sound ) {
                        sysmain.sys_snd.wav_notify(1);
                    }

                    tape_motor = false;
                    schedule.delevent(17);
                    tape_flush();
                }
                return true;

            case 0xFD01:
                // The byte is only latched; it prints on the next strobe fall.
                lp_data = dat;
                return true;
        }

        return false;
    }

    // セーブ
    boolean save                                            ( RandomAccessFile fileh )
    {
        // Writes the state in the order load reads it: tape lines and counts, the tape name in 129
        // bytes, whether a tape is open, tape_incnt, tape_fsize, printer data and lines, then the
        // printer name in 129 bytes. The flush runs first, so the image holds every word up to the
        // saved tape_offset. Returns false at the first failed write.
        int fnamesize;

        // テープファイルフラッシュ
        tape_flush();

        // 状態
        if (!File.bool_write(fileh, tape_in) ) {
            return false;
        }

        if (!File.bool_write(fileh, tape_out) ) {
            return false;
        }

        if (!File.bool_write(fileh, tape_motor) ) {
            return false;
        }

        if (!File.bool_write(fileh, tape_rec) ) {
            return false;
        }

        if (!File.bool_write(fileh, tape_writep) ) {
            return false;
        }

        if (!File.word_write(fileh, tape_count) ) {
            return false;
        }

        if (!File.byte_write(fileh, tape_subcnt) ) {
            return false;
        }

        if (!File.dword_write(fileh, tape_offset) ) {
            return false;
        }

        // Each file name takes a fixed 129-byte field, zero-padded, and a longer name is cut to
        // it. load reads exactly 129 bytes for each.
        fnamesize = 129;

        if (tape_fname != null )
        {
            byte fname[] = Util.str2byt(tape_fname);
            if (fname == null ) {return false;}

            if (!File.write(fileh,fname,Math.min(fname.length, fnamesize)))
                return false;

            fnamesize -= Math.min(fname.length, fnamesize);
        }

        while (fnamesize > 0 )
        {
            if (!File.byte_write(fileh, 0) ) {
                return false;
            }

            fnamesize--;
        }


        // Only whether a tape was open is stored; load reopens the tape by name.
        if (!File.bool_write(fileh, tape_fileh != null)) {
            return false;
        }


        if (!File.word_write(fileh, tape_incnt)) {
            return false;
        }

        if (!File.dword_write(fileh, tape_fsize)) {
            return false;
        }

        if (!File.byte_write(fileh, lp_data)) {
            return false;
        }

        if (!File.bool_write(fileh, lp_busy)) {
            return false;
        }

        if (!File.bool_write(fileh, lp_error)) {
            return false;
        }

        if (!File.bool_write(fileh, lp_pe)) {
            return false;
        }

        if (!File.bool_write(fileh, lp_ackng)) {
            return false;
        }

        if (!File.bool_write(fileh, lp_online)) {
            return false;
        }

        if (!File.bool_write(fileh, lp_strobe)) {
            return false;
        }


        fnamesize = 129;


        if (lp_fname != null )
        {
            byte fname[] = Util.str2byt(lp_fname);
            if (fname == null) {
                return false;
            }
            if (!emu.xm7.sys.File.write(fileh, fname, Math.min(fname.length, fnamesize))) {
                return false;
            }
            fnamesize -= Math.min(fname.length, fnamesize);
        }

        while (fnamesize > 0 )
        {
            if (!File.byte_write(fileh, 0) ) { return false; }
            fnamesize--;
        }


        return true;
    }

    /*
    tapelp - ロード
		関数概要: ロード
		戻り値: 正常フラグ
			パラメータ: 順  パラメータ名    入出力  説明
					１  fileh           I   ファイルハンドル
					２  ver             I   セーブデータバージョン
    */
    boolean load                                            ( RandomAccessFile fileh, int ver )
    {
        // Reads the fields in the order save wrote them, reopening the tape by name and restoring
        // its position. Returns false for a version below 200 or on an IOException.
        int offset = 0;
        byte buf[] = new byte[0x81];
        boolean flag = true;


        if (ver < 200 ) {
            return false;
        }


        try {

            tape_in = File.bool_read(fileh);
            tape_out = File.bool_read(fileh);
            tape_motor = File.bool_read(fileh);
            boolean rec = File.bool_read(fileh);
            tape_writep = File.bool_read(fileh);
            int count = File.word_read(fileh);
            int subcnt = File.byte_read(fileh);
            offset = File.dword_read(fileh);
            emu.xm7.sys.File.read(fileh, buf, 129);
            flag = emu.xm7.sys.File.bool_read(fileh);

            // Closes the current tape first, so when no tape was saved, none stays open.
            tape_setfile(null);

            // ファイル名
            if (flag ) {
                tape_setfile(Util.byt2str(buf));
                if (tape_fileh != null ) {
                    // The saved position is restored only if it lies within the reopened file (at
                    // most one byte past its size), its end included. Otherwise it stays at 16.
                    if (tape_fsize + 1 < offset ) {
                    } else {
                        tape_fileh.seek(offset);
                        tape_offset = offset;
                    }
                }
            }


            // Reopening the tape stopped recording and cleared the counts: they are set after it.
            tape_rec = rec;
            tape_count = count;
            tape_subcnt = subcnt;
            tape_incnt = File.word_read(fileh);
            // The saved size is read to stay in step with the stream; tape_fsize keeps the size of
            // the reopened file.
            offset = File.dword_read(fileh);


            lp_data = File.byte_read(fileh);
            lp_busy = File.bool_read(fileh);
            lp_error = File.bool_read(fileh);
            lp_pe = File.bool_read(fileh);
            lp_ackng = File.bool_read(fileh);
            lp_online = File.bool_read(fileh);
            lp_strobe = File.bool_read(fileh);

            byte fnameb[] = new byte[0x81];
            File.read(fileh, fnameb, 0x81);
            // Only the name is restored; lp_output opens the file on the next printed byte if none
            // is open.
            lp_fname = new String(Util.byt2str(fnameb));

            schedule.handle(17, this, 0);

            // Drops any buffered recording bytes and clears the peek flag, so the next tape_input
            // reads afresh.
            tape_saveptr = 0;
            tape_fetch = false;

            return true;
        }
        catch (IOException e) {
            return false;
        }

        
    }

}
