/*
 * Runs the emulated machine on its own thread. ThreadSch loops, takes the VM lock on each pass and
 * runs ExecSch, which gives schedule.exec a budget of 1000, once the millisecond clock has reached
 * dwExecTime; on other passes it draws, sleeps or spins. vsync_notify raises flags that make the
 * loop poll the mouse and redraw, and DrawSch refreshes the indicators, the display and the title
 * bar. After every 200 slices the loop re-estimates the speed ratio. Other threads pause the loop
 * through SuspendVM and ReleaseVM and end it by setting bCloseReq.
 */
package emu.xm7.sys;

import emu.xm7.vm.Schedule;

import java.util.concurrent.locks.ReentrantLock;

public class Sys_sch implements Runnable {
	/**
	 * Raises both flags: bDrawVsync asks the loop to draw on its next idle pass, and bPollVsync
	 * makes the next ExecSch poll the mouse once.
	 */
	public void vsync_notify() {
		bDrawVsync=true;
		bPollVsync=true;
	}


	/********************************************************
	 * 内部関数(シグナル)
	 ********************************************************/
	private void ExecSch() {
		int dwCount,dwExec;
		sysmain.sys_kbd.PollKbd();
		if(bPollVsync) {
			sysmain.sys_kbd.PollMos();
			bPollVsync = false;
		}
		sysmain.sys_snd.ProcessSnd(false);
		dwCount = 1000;
		// Calls exec again with whatever budget remains until it is spent; for example, exec
		// returning 600 and then 400 ends with dwCount at 0.
		do {
			if(vm.schedule.stopreq_flag){
				vm.schedule.run_flag=false;
				break;
			}
			dwExec=vm.schedule.exec(dwCount);
			dwCount-=dwExec;
		}while(dwCount>0);
		dwExecTotal+=(1000-dwCount);
	}


	private void DrawSch(){
		if(sysmain.opd!=null && sysmain.opd.isVisible()){
			sysmain.opd.resize();
			sysmain.opd.repaint();
		}
		sysmain.tapeind.updateInd();
		sysmain.flpind[0].updateInd();
		sysmain.flpind[1].updateInd();
		sysmain.keyind.updateInd();
		sysmain.sys_dsp.display();
		// Rebuilds the title only when the run state, the auto-adjust setting or the shown ratio
		// has changed. strTitle[0] holds the name and state, [1] the speed part and [2] the two
		// joined.
		if(tbRun_Flag!= vm.schedule.run_flag
		|| tbAutoSpeedAdjust != bAutoSpeedAdjust
		|| ( bAutoSpeedAdjust && speed_ratio != vm.schedule.speed_ratio )){
			// タイトルバー表示を変更
			if(tbRun_Flag != vm.schedule.run_flag){
				tbRun_Flag = vm.schedule.run_flag;
				strTitle[0].setLength(0);
				strTitle[0].append("XM7");
				strTitle[0].append(tbRun_Flag?"[実行]":"[停止]");
			}
			if(tbAutoSpeedAdjust != bAutoSpeedAdjust){
				tbAutoSpeedAdjust = bAutoSpeedAdjust;
				if(!tbAutoSpeedAdjust){
					strTitle[1].setLength(0);
					// Forgotten, so the percentage comes back when auto adjust is turned on.
					speed_ratio=0;
				}
			}
			if(bAutoSpeedAdjust && speed_ratio != vm.schedule.speed_ratio){
				strTitle[1].setLength(0);
				strTitle[1].append("(");
				// speed_ratio is kept in hundredths of a percent (clamped to 500..10000), so 8500
				// is shown as "(85%)".
				strTitle[1].append(vm.schedule.speed_ratio/100);
				strTitle[1].append("%)");
				speed_ratio=vm.schedule.speed_ratio;
			} else if(!bAutoSpeedAdjust && tbRun_Flag){
				strTitle[1].setLength(0);
			}
			strTitle[2].setLength(0);
			strTitle[2].append(strTitle[0]);
			strTitle[2].append(strTitle[1]);
			sysmain.setTitle(strTitle[2].toString());
		}
	}


	/**
	 * Moves the execution deadline to the current time, so the loop starts from now rather than
	 * catching up on time spent paused.
	 */
	private void ResetSch(){
		nFrameSkip=0;
		dwExecTime=timeGetTime();
	}


	/**
	 * Starts a new speed-measuring window with zero slices, zero idle passes and the current time.
	 */
	private void ResetSpeedAdjuster(){
		nSpeedCheck=0;
		dwSleepCount=0;
		dwChkTime=timeGetTime();
	}


	/**
	 * The main loop, which ends only through bCloseReq, then clears that flag and returns true.
	 * Every path that continues or breaks after LockVM unlocks first.
	 */
	boolean ThreadSch(){
		int tmp;
		long dwTempTime;

		suspend_flag=false;
		ResetSch();
		ResetSpeedAdjuster();
		while(true){
			if(bCloseReq) break;
			LockVM();
			if(bRunningBak != vm.schedule.run_flag ){
				bRunningBak = vm.schedule.run_flag;
			}
			// While the VM is stopped or suspended, sound is processed with true and the timers
			// are reset on each pass, so resuming does not try to catch up.
			if(!vm.schedule.run_flag || suspend_flag){
				sysmain.sys_snd.ProcessSnd(true);
				UnlockVM();
				Sleep(10);
				ResetSch();
				ResetSpeedAdjuster();
				continue;
			}
			if(vm.reset_flag){
				ResetSpeedAdjuster();
				vm.reset_flag = false;
			}
			dwNowTime=timeGetTime();
			dwTempTime=dwNowTime;
			if(dwTempTime<dwExecTime) dwExecTime=0;
			if(dwTempTime<=dwExecTime){
				if(bDrawVsync){
					DrawSch();
					nFrameSkip=0;
					bDrawVsync=false;
				}
				dwNowTime=timeGetTime();
				dwTempTime=dwNowTime;
				if(dwTempTime<dwExecTime) dwExecTime=0;
				if(dwTempTime>dwExecTime){
					UnlockVM();
					continue;
				}
				// With tape fast mode and bTapeModeType set, the deadline moves one ms behind the
				// clock so that the next pass executes right away.
				if(vm.tapelp.tape_motor && bTapeFullSpeed && bTapeModeType){
					dwExecTime=dwTempTime-1;
					if(dwExecTime>dwTempTime) dwExecTime++;
				}else{
					dwSleepCount++;
					// In full-speed mode the lock is released and fullspeed is called (or
					// main_fullspeed when only tape fast-forward applies) until the millisecond
					// changes or a stop is requested.
					if(bFullSpeed
					|| (vm.tapelp.tape_motor && bTapeFullSpeed && !bTapeModeType )){
						UnlockVM();
						while(true){
							if(vm.schedule.stopreq_flag) break;
							if(dwTempTime!=timeGetTime()) break;
							if(vm.tapelp.tape_motor
							&& bTapeFullSpeed
							&& !bFullSpeed
							)vm.schedule.main_fullspeed();
							else vm.schedule.fullspeed();
						}
						continue;
					}
					UnlockVM();
					// Otherwise the loop idles for 1 ms; dwSleepCount counts these idle passes for
					// the speed estimate.
					Sleep(1);
					continue;
				}
			}
			ExecSch();
			nFrameSkip++;
			nSpeedCheck++;
			dwExecTime++;
			if(nSpeedCheck >= 200){
				if(bAutoSpeedAdjust){
					dwTempTime = timeGetTime();
					if(dwTempTime<dwChkTime) dwChkTime=0;
					// New ratio = (slices + idle passes) × old ratio / elapsed ms. For example,
					// 200 slices, 0 sleeps, an old ratio of 10000 and 250 ms give 8000.
					vm.schedule.speed_ratio =( (nSpeedCheck+dwSleepCount)*vm.schedule.speed_ratio);
					vm.schedule.speed_ratio /=( dwTempTime - dwChkTime);
					if(vm.schedule.speed_ratio>10000) vm.schedule.speed_ratio = 10000;
					else if(vm.schedule.speed_ratio<500) vm.schedule.speed_ratio = 500;
				}else{
					vm.schedule.speed_ratio=10000;
				}
				ResetSpeedAdjuster();
			}
			if(bCloseReq) {
				UnlockVM();
				break;
			}
			// If a stop request cleared run_flag inside ExecSch, the loop draws at once so that
			// the title shows the stopped state.
			if(!vm.schedule.run_flag){
				DrawSch();
				bDrawVsync=false;
				nFrameSkip=0;
				UnlockVM();
				continue;
			}
			// Sets how many slices may pass without a redraw: (10000 − ratio)/10, with a floor of
			// 66 when screen_mode bit 0 is set, 33 otherwise, and a cap of 500. For example, 8000
			// gives 200.
			if(bAutoSpeedAdjust){
				tmp= (10000-vm.schedule.speed_ratio)/10;
				if((vm.display.screen_mode&1)!=0){
					if (tmp<66) {
						tmp = 66;
					}
				}else{
					if (tmp<33) {
						tmp = 33;
					}
				}
				if(tmp>500)tmp=500;
			}else{
				tmp=500;
			}
			// Forces a draw after that many slices, even without a vsync.
			if(nFrameSkip>=tmp) {
				DrawSch();
				ResetSch();
				bDrawVsync=false;
			}
			UnlockVM();
		}
		// On the way out a running WAV capture gets its lengths written.
		sysmain.sys_snd.CloseCaptureSnd();
		bCloseReq=false;
		return true;
	}


	void LockVM(){
		lock.lock();
	}


	void UnlockVM(){
		lock.unlock();
	}


	/**
	 * Only sets the flag and sleeps 10 ms, giving the loop time to notice; there is no
	 * acknowledgement.
	 */
	void SuspendVM(){
		suspend_flag=true;
		Sleep(10);
	}


	void ReleaseVM(){
		suspend_flag=false;
		Sleep(10);
	}


	/***********************************************
	 * コンストラクタ
	 ***********************************************/
	Sys_sch(Sys_main sysm,emu.xm7.vm.System vm){
		this.sysmain=sysm;
		this.vm=vm;
	}


	/*
	 * Sys_schからのみ使用
	 */
	private long timeGetTime() {
		// A millisecond wall clock; dwExecTime, dwNowTime and dwChkTime are all in these units.
		return System.currentTimeMillis();
	}


	void Sleep(int t){
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {}
	}


	@Override
	public void run() {
		ThreadSch();
	}

	void InitSch(){
		VMthread=null;
		bDrawVsync=true;
		bPollVsync=true;
		bRunningBak = false;
		dwExecTotal =0;
		dwNowTime = 0;
		bTapeFullSpeed = false;
		bFullSpeed = false;
		bAutoSpeedAdjust = false;
		bTapeModeType = false;
		bCloseReq = false;
		
	 }

	/**
	 * Waits at most 5 seconds for VMthread to finish; it does not set bCloseReq itself.
	 */
	void CleanSch(){
		if(VMthread!=null){
			try {
				VMthread.join(5000);
			} catch (InterruptedException e) {
				System.err.println("Thread " + VMthread.getId() +
						" interrupted.");
			}
		}
	}

	/************************************************
	 * 内部変数
	 ************************************************/
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Running sum of the budget actually executed by ExecSch.
	 */
	int dwExecTotal;
	boolean bTapeFullSpeed;
	boolean bFullSpeed;
	boolean bAutoSpeedAdjust;
	private long dwNowTime;
	boolean bTapeModeType;
	boolean bCloseReq;
	private boolean bDrawVsync;
	private boolean bPollVsync;
	/**
	 * Scheduled time in ms, advanced by 1 for each executed slice.
	 */
	private long dwExecTime;
	private int nFrameSkip;
	private boolean bRunningBak;
	private int nSpeedCheck;
	private long dwChkTime;
	private int dwSleepCount;
	/**
	 * The ratio last put in the title; 0 forces it to be shown again.
	 */
	private int speed_ratio;
	private boolean suspend_flag;
	/**
	 * These two flags hold the state last shown in the title, so that DrawSch can detect a change.
	 */
	private boolean tbRun_Flag;
	private boolean tbAutoSpeedAdjust;
	private StringBuffer strTitle[]={
			new StringBuffer(),
			new StringBuffer(),
			new StringBuffer()
	};
	private Sys_main sysmain;
	// Sys_schからでもvmにアクセスできるようにしておく。
	private emu.xm7.vm.System vm;
	Thread VMthread;
}
