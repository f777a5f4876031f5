// Stand-in for Mixpanel's MixpanelAPI: one instance per project token. track() queues an event
// ({"event": name, "properties": props}), flush() moves the queued events to the sent ones;
// identify() and the People calls are recorded.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {
	private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	public interface People {
		void identify(String distinctId);

		void set(String property, Object value);
	}

	public final String token;
	public String distinctId;
	public String peopleDistinctId;
	public final Map<String, Object> peopleProperties = new HashMap<String, Object>();
	public final List<JSONObject> queued = new ArrayList<JSONObject>();
	public final List<JSONObject> sent = new ArrayList<JSONObject>();

	private final People people = new People() {
		public void identify(String distinctId) {
			peopleDistinctId = distinctId;
		}

		public void set(String property, Object value) {
			peopleProperties.put(property, value);
		}
	};

	private MixpanelAPI(String token) {
		this.token = token;
	}

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = instances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI(token);
			instances.put(token, instance);
		}
		return instance;
	}

	public void identify(String distinctId) {
		this.distinctId = distinctId;
	}

	public People getPeople() {
		return people;
	}

	/**
	 * Nothing goes over the network: the event is kept with its properties as given, without the
	 * token, time and distinct id that Mixpanel adds, and flush() only moves it to sent.
	 */
	public synchronized void track(String eventName, JSONObject properties) {
		JSONObject event = new JSONObject();
		try {
			event.put("event", eventName);
			event.put("properties", properties);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		queued.add(event);
	}

	public synchronized void flush() {
		sent.addAll(queued);
		queued.clear();
	}
}
