package com.raldemex.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A mutual exclusion lock (reentrant).
 */
public class Mutex extends ReentrantLock {
	private static final long serialVersionUID = 1L;

	/**
	 * Reentrant: the owning thread may lock again and must unlock as many times.
	 */
	public Mutex() {
		super();
	}
}
