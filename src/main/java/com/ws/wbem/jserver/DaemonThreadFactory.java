package com.ws.wbem.jserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, which do not keep the server running.
 */
public class DaemonThreadFactory implements ThreadFactory {

	private final ThreadFactory mFactory = Executors.defaultThreadFactory();

	public Thread newThread(Runnable runnable) {
		Thread thread = mFactory.newThread(runnable);
		// The default factory makes non-daemon threads, and the flag must be set before the thread
		// starts.
		thread.setDaemon(true);
		return thread;
	}
}
