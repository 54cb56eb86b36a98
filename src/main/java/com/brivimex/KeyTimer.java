package com.brivimex;

import android.os.Handler;

/**
 * Handle keydown events for repetitive actions.
 *
 */
public class KeyTimer extends Thread {
	
	private Handler handler;
	// Volatile, so the loop sees a cancel or enable made on another thread.
	private volatile boolean run = true;
	private volatile boolean enable;
	
	public KeyTimer(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * While enabled, sends message 1 to the handler every 100 ms. cancel stops the loop within one
	 * tick, also when it is issued before the loop begins.
	 */
	public void run() {
		enable = false;
		
		try {
			while(run) {
				if(enable) {
					handler.obtainMessage(1, 0, 0, null).sendToTarget();
				}
				Thread.sleep(100L);
			}
		} catch (InterruptedException e) { }
		run = false;
	}
	
	public synchronized void enable(boolean enable) {
		this.enable = enable;
	}
	
	public void cancel() {
		run = false;
	}
}
