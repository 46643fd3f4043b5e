package com.norlavik.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thin wrapper which routes all toasts to a delegate.
 * 
 */
public enum Toaster {

	INSTANCE;

	/**
	 * Interface of an object which performs Toasting.
	 */
	private ToastDelegate delegate;

	/** No-op fallback callback. */
	private final static Runnable noOpRunnable = new Runnable() {
		@Override
		public final void run() {
		}
	};

	private final static Logger log = LoggerFactory.getLogger( new Object() {
	}.getClass().getEnclosingClass() );

	/** Performs the toasting. */
	public interface ToastDelegate {
		void show(String s, ToastLevel level, Runnable runnable);
	}

	/** General-purpose toast API. */
	public enum ToastLevel {
		/** Something went wrong */
		ERROR,
		/** Just complaining */
		WARNING,
		/** Information */
		INFO,
		/** No toast at all, just log */
		NONE;
	}

	/**
	 * Shows message {@code s} to the user through the delegate, or logs it if
	 * no delegate is set.
	 * 
	 * @param s
	 *            The string to show to the user.
	 */
	public final synchronized void show(final String s, final ToastLevel level,
			final Runnable runnable) {
		// The delegate never receives a null callback.
		Runnable toRun = runnable;
		if (runnable == null) {
			toRun = noOpRunnable;
		}
		// The delegate is read once so the check and the call use the same value.
		final ToastDelegate d = this.delegate;
		if (d != null) {
			d.show(s, level, toRun);
		} else {
			// Without a delegate, only the text is logged. The level and the callback are ignored
			// and the callback never runs.
			log.info("Swallowed Toast: {}", s);
		}
	}

}
