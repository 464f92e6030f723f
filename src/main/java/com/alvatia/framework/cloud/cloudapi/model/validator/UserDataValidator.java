/*
 * Validates a single UserData and throws a CloudManagerRuntimeException when sex or sleep time
 * goal has a value outside its allowed set. A null in either field counts as valid.
 */
package com.alvatia.framework.cloud.cloudapi.model.validator;

import com.alvatia.framework.cloud.cloudapi.model.UserData;
import com.alvatia.framework.cloud.cloudmanager.CloudManagerRuntimeException;

import java.lang.reflect.Type;

public class UserDataValidator implements ModelValidator {

	@Override
	public void validate(Object input) {
		UserData userData = (UserData) input;
		// The match is exact and case-sensitive, so "Male" fails while null, "male" and "female"
		// pass.
		boolean validSex = userData.getSex() == null || userData.getSex().equals("male") || userData.getSex().equals("female");
		if (!validSex) {
			throw new CloudManagerRuntimeException("Invalid user data field sex=" + userData.getSex());
		}
		// Zero is accepted; only negative goals such as -1 are rejected.
		boolean validSleepTimeGoal = userData.getSleepTimeGoal() == null
			|| userData.getSleepTimeGoal() >= 0;
		if (!validSleepTimeGoal) {
			throw new CloudManagerRuntimeException("Invalid user data field sleep_time_goal="
				+ userData.getSleepTimeGoal());
		}
	}

	@Override
	public Type getModelType() {
		return UserData.class;
	}
}
