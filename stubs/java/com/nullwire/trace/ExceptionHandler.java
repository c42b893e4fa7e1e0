package com.nullwire.trace;

import android.content.Context;

/**
 * Stand-in for the crash-report service's ExceptionHandler: it sends nothing and leaves the
 * process's uncaught-exception handler as it is.
 */
public final class ExceptionHandler {
	private ExceptionHandler() {
	}

	/**
	 * The real register installs its own uncaught-exception handler.
	 */
	public static void register(Context context, String url) {
	}
}
