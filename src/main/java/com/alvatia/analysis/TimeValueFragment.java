/*
 * Collection of named time-value track fragments, sorted by name in a TreeMap; an unknown name
 * returns null, a repeated name overwrites, and getNames returns a new sorted list.
 */
package com.alvatia.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimeValueFragment {

	private final Map<String, TimeValueTrackFragment> trackFragmentMap;

	public TimeValueFragment() {
		this.trackFragmentMap = new TreeMap<String, TimeValueTrackFragment>();
	}

	public TimeValueTrackFragment getTrackFragment(String itemName) {
		return trackFragmentMap.get(itemName);
	}

	public void addTrackFragment(String name, TimeValueTrackFragment fragment) {
		trackFragmentMap.put(name, fragment);
	}

	public List<String> getNames() {
		return new ArrayList<String>(trackFragmentMap.keySet());
	}

}
