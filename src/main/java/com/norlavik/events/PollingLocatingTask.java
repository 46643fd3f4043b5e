/*
 * Locater whose runCycle only sleeps for the poll interval, 400 ms unless set. The field is
 * volatile, so a setPollInterval from another thread applies from the next cycle.
 */
package com.norlavik.events;

public class PollingLocatingTask extends Locater {

	private volatile int pollIntervalMs = 400;

	public void setPollInterval(int pollIntervalMs) {
		this.pollIntervalMs = pollIntervalMs;
	}

	public PollingLocatingTask(LocaterOptions options, DataProvider referenceData, DataProvider liveData) {
		super(options, referenceData, liveData);
	}

	@Override
	protected void runCycle() throws InterruptedException {
		Thread.sleep(pollIntervalMs);
	}

}
