/*
 * Stand-in for the crash-reporting service's client, which no package registry serves.
 * It keeps only the member that Worker calls and reports nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public final class BugSenseHandler {

	private BugSenseHandler() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		// No crash reports are sent from this stand-in.
	}
}
