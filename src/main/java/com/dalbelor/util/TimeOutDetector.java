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
	 * Every call creates a new executor without shutting down the previous one, so earlier
	 * schedules can still fire while running is true.
	 */
	public void registerTimeOutListener(ITimeOutListener mITimeOutListener, int delay) {
		
		this.mITimeOutListener = mITimeOutListener;
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.schedule(this, delay, TimeUnit.SECONDS);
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
