package com.dalbelor.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fires onTimeOut once, delay seconds after registering, unless unregistered first.
 */
public class TimeOutDetector implements Runnable {
	
	private ITimeOutListener mITimeOutListener;
	private ScheduledExecutorService mScheduledExecutorService;
	private boolean running = false;
	
	public interface ITimeOutListener {
		public void onTimeOut();
	}
	
	@Override
	public void run() {
		
		if(running && mITimeOutListener!=null) {
			mITimeOutListener.onTimeOut();
		}
		
	}
	
	/**
	 * Every call cancels the previous schedule and its executor, so only the newest one can fire.
	 */
	public void registerTimeOutListener(ITimeOutListener mITimeOutListener, int delay) {
		
		unregisterTimeOutListener(null);
		this.mITimeOutListener = mITimeOutListener;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.schedule(this, delay, TimeUnit.SECONDS);
		// the scheduled run still fires; its thread then ends
		mScheduledExecutorService.shutdown();
		running = true;
	}
	
	/**
	 * The argument is ignored; any current listener is cleared and pending runs are cancelled.
	 */
	public void unregisterTimeOutListener(ITimeOutListener mITimeOutListener) {
		
		this.mITimeOutListener = null;
		running = false;
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdownNow();
		}
		mScheduledExecutorService = null;
		
	}
	
}
