/*
 * Polls a condition while moving Robolectric's main looper and real time forward together, so work
 * posted to the looper and work on background threads both progress.
 */
package com.brivimex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper, in step with real time, until a condition holds. */
public class Await {

	public static void until(Callable<Boolean> condition) {
		// Gives up after 20 seconds of wall time.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				// fail throws an AssertionError, which is not an Exception, so it passes the catch
				// below unchanged; only exceptions thrown by the condition itself are wrapped.
				if (System.currentTimeMillis() > end)
					fail("condition not reached");
				step(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void step(long millis) {
		// The looper's clock moves by the same amount the thread then sleeps, keeping posted
		// delays and real threads in step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
