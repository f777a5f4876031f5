// Stand-in for the Facebook SDK's GraphUser: a signed-in user's id and profile properties
// ("id", "name", "email").
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public GraphUser(String id, String name, String email) {
		properties.put("id", id);
		properties.put("name", name);
		properties.put("email", email);
	}

	public String getId() {
		return (String) properties.get("id");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
