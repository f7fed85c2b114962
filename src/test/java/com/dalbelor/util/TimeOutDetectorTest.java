/*
 * Checks that registering a listener again replaces its pending timeout.
 */
package com.dalbelor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class TimeOutDetectorTest {

	@Test
	public void registeringAgainRestartsTheTimeout() throws InterruptedException {
		final AtomicInteger fired = new AtomicInteger();
		TimeOutDetector.ITimeOutListener listener = new TimeOutDetector.ITimeOutListener() {
			public void onTimeOut() {
				fired.incrementAndGet();
			}
		};
		TimeOutDetector detector = new TimeOutDetector();
		detector.registerTimeOutListener(listener, 1);
		// The second registration with 60 replaces the 1, so the 1500 ms sleep passes with no
		// callback.
		detector.registerTimeOutListener(listener, 60);
		Thread.sleep(1500);
		assertEquals(0, fired.get());
		// Removes the listener so the longer timeout is not left pending after the test.
		detector.unregisterTimeOutListener(listener);
	}
}
