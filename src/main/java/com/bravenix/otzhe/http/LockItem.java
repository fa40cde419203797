/*
 * Test-and-set flag: enableLock sets the lock and returns whether it was already held.
 */
package com.bravenix.otzhe.http;

public class LockItem {
	private boolean isLocked = false;

	public synchronized boolean enableLock() {
		boolean oldlock = this.isLocked;
		this.isLocked = true;
		return oldlock;
	}

	public synchronized void disableLock() {
		this.isLocked = false;
	}

}
