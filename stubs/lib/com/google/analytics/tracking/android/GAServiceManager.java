// Stand-in for Google Analytics v2's GAServiceManager: one instance that keeps the dispatch period.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static GAServiceManager instance;

	public int dispatchPeriod;

	public static synchronized GAServiceManager getInstance() {
		if (instance == null) {
			instance = new GAServiceManager();
		}
		return instance;
	}

	public void setDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}
}
