/*
 * Time-value track fragment that only passes bytes and format to TrackFragment.
 */
package com.alvatia.analysis;

public class TimeValueTrackFragment extends TrackFragment {

	public TimeValueTrackFragment(byte[] data, String format) {
		super(data, format);
	}
}
