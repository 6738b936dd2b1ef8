package com.ixnora.location;

import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a location connection that gives the first fix at once and holds the second
 * lookup, so a test can stop a service while its timer tick is taking a fix.
 */
class HeldFixConnection extends LocationConnection {

	private final CountDownLatch taking = new CountDownLatch(1);
	private final CountDownLatch taken = new CountDownLatch(1);
	private final Location first;
	private final Location second;
	private int calls = 0;

	HeldFixConnection(Location first, Location second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean isBounded() {
		return true;
	}

	@Override
	public boolean isGpsProviderAvailable() {
		return true;
	}

	@Override
	public Location getLocation() {
		if (++calls == 1) {
			return first;
		}
		taking.countDown();
		try {
			taken.await();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return second;
	}

	/** Once a tick is held, runs the stop on its own thread, lets the tick go a second later and waits for the stop. */
	void stopWhileHeld(Runnable stop) throws InterruptedException {
		assertTrue(taking.await(10, TimeUnit.SECONDS));
		Thread stopping = new Thread(stop);
		stopping.start();
		stopping.join(1000);
		taken.countDown();
		stopping.join();
	}
}
