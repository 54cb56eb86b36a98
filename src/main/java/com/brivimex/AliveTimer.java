package com.brivimex;

import android.os.Handler;

/**
 * While enabled, posts message 3 to the handler about once a second. When disabled it keeps
 * looping without posting.
 */
public class AliveTimer extends Thread {

	private Handler mHandler;
	// Volatile, so the loop sees a cancel or enable made on another thread. A cancel made before
	// the loop begins stops it too.
	private volatile boolean run = true;
	private volatile boolean enable;

	public AliveTimer(Handler handler) {
		mHandler = handler;
	}

	public void run() {
		try {
			while (run) {
				if (enable) {
					mHandler.obtainMessage(3, 0, 0, null)
							.sendToTarget();
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
		}
		run = false;
	}

	public synchronized void enable(boolean enable) {
		this.enable = enable;
	}

	// Stops the timer loop
	public void cancel() {
		// The loop only sees this after its current one-second sleep ends.
		run = false;
	}
}
