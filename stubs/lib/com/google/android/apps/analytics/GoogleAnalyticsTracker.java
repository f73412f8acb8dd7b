package com.google.android.apps.analytics;

import android.content.Context;

/*
 * Plain stand-in for the Google Analytics tracker library, not the real library; written from the
 * app's calls. It only keeps whether a session runs and sends nothing.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private boolean sessionRunning = false;

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		sessionRunning = true;
	}

	public void stopSession() {
		sessionRunning = false;
	}

	// for tests: whether a session runs
	public boolean isSessionRunning() {
		return sessionRunning;
	}
}
