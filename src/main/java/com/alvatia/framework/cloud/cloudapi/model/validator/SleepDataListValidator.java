/*
 * Checks every SleepData in a list against format rules and stops with a
 * CloudManagerRuntimeException at the first rule an entry breaks. Entries are checked in list
 * order. For each entry the fields are tested in a fixed order, so when several rules fail only
 * the first one is reported. getModelType gives the generic list type, so a caller can pick this
 * validator for a List<SleepData>.
 */
package com.alvatia.framework.cloud.cloudapi.model.validator;

import com.alvatia.framework.cloud.cloudapi.model.SleepData;
import com.alvatia.framework.cloud.cloudmanager.CloudManagerRuntimeException;
import com.alvatia.framework.codec.CalendarDate;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class SleepDataListValidator implements ModelValidator {

	@Override
	public void validate(Object input) {
		// Unchecked cast: an input that is not a List fails here with ClassCastException rather
		// than a CloudManagerRuntimeException.
		List<SleepData> sleepDataList = (List<SleepData>) input;
		for (SleepData sleepData : sleepDataList) {
			validateSleepDataFormat(sleepData);
		}
	}

	private void validateSleepDataFormat(SleepData sleepData) {
		if (sleepData.date == null) {
			throw new CloudManagerRuntimeException("SleepData: Date cannot be null");
		}
		try {
			// The parsed value is discarded; the call only confirms the format, and the
			// IllegalArgumentException it throws is wrapped with the bad text in the message.
			CalendarDate.parse(sleepData.date);
		} catch (IllegalArgumentException e) {
			throw new CloudManagerRuntimeException("SleepData: Date \"" + sleepData.date + "\" is formatted incorrectly", e);
		}
		if (sleepData.timezone == null) {
			throw new CloudManagerRuntimeException("SleepData: Timezone cannot be null");
		}
		// The comparison is strict, so equal start and end, such as 10 and 10, pass.
		if (sleepData.startTimestamp > sleepData.endTimestamp) {
			throw new CloudManagerRuntimeException("SleepData: startTimestamp > endTimestamp");
		}
		if (sleepData.sessionRangeStart > sleepData.sessionRangeEnd) {
			throw new CloudManagerRuntimeException("SleepData: sessionRangeStartTime > sessionRangeEndTime");
		}
		if (sleepData.properties == null) {
			throw new CloudManagerRuntimeException("SleepData: Sleep properties cannot be null");
		}
		if (sleepData.timeValueTracks == null) {
			throw new CloudManagerRuntimeException("SleepData: Time value tracks cannot be null");
		}
		if (sleepData.tags == null) {
			throw new CloudManagerRuntimeException("SleepData: Tags cannot be null");
		}
		if (sleepData.tips == null) {
			throw new CloudManagerRuntimeException("SleepData: Tips cannot be null");
		}
		if (sleepData.updated == null) {
			throw new CloudManagerRuntimeException("SleepData: Field \"updated\" cannot be null");
		}
		try {
			// Only checks that the string parses as a double, for example "1500000000.5"; the
			// value is not range-checked.
			Double.parseDouble(sleepData.updated);
		} catch (NumberFormatException e) {
			throw new CloudManagerRuntimeException("SleepData: Field \"updated\" \"" + sleepData.updated + "\" is not a double");
		}
	}

	@Override
	public Type getModelType() {
		// The anonymous TypeToken subclass keeps the List<SleepData> type argument at runtime,
		// which a plain class literal cannot express.
		return new TypeToken<List<SleepData>>(){}.getType();
	}
}
