// Stand-in for Google Analytics v2's Tracker: records the screen views sent, in order.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	public final String trackingId;
	public final List<String> sentViews = new ArrayList<String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String screenName) {
		sentViews.add(screenName);
	}
}
