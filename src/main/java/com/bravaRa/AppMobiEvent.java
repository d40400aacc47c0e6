package com.bravaRa;

import java.util.HashMap;

/**
 * A JavaScript event for the page: its type and the properties set on it.
 */
public class AppMobiEvent {
	private String type;
	private HashMap<String, Object> properties;

	/**
	 * Keeps the given map itself, not a copy; later changes to it show through getProperties.
	 */
	public AppMobiEvent(String _type, HashMap<String, Object> _properties) {
		type = _type;
		properties = _properties;
	}

	public String getType() {
		return type;
	}

	public HashMap<String, Object> getProperties() {
		return properties;
	}
}
