package com.alvatia.framework.measurement;

import com.alvatia.framework.data.DataException;

/**
 * DataException subtype thrown when a session yields an empty range or no recordings.
 */
public class AnalysisException2 extends DataException {

	public AnalysisException2(String message) {
		super(message);
	}

}
