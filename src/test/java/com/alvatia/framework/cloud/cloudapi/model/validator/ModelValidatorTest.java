/*
 * Unit tests of the cloud model validators. They accept a model by returning and reject it by
 * throwing CloudManagerRuntimeException. Accepted cases call validate directly, so any exception
 * fails the test. The rejects helper fails the test if validate returns. Each test changes one or
 * two fields of an otherwise fixed model to show which values each rule allows.
 */
package com.alvatia.framework.cloud.cloudapi.model.validator;

import static org.junit.Assert.fail;

import com.alvatia.framework.cloud.cloudapi.model.SleepData;
import com.alvatia.framework.cloud.cloudapi.model.TimeValueTrack;
import com.alvatia.framework.cloud.cloudapi.model.UserData;
import com.alvatia.framework.cloud.cloudmanager.CloudManagerRuntimeException;

import org.junit.Test;

import java.util.Collections;

public class ModelValidatorTest {

    @Test
    public void userDataTakesOnlyLowerCaseSexAndANonNegativeGoal() {
        UserDataValidator validator = new UserDataValidator();
        // A UserData with nothing set passes.
        validator.validate(new UserData());
        validator.validate(user("female", 0));
        validator.validate(user("male", 28800));
        rejects(validator, user("Female", 28800));
        rejects(validator, user("other", 28800));
        // This case breaks two rules at once, so it does not show which of them rejects it.
        rejects(validator, user(null, -1));
    }

    @Test
    public void sleepDataListRejectsAMalformedNight() {
        SleepDataListValidator validator = new SleepDataListValidator();
        // The updated value is the text of a number, and scientific notation is accepted.
        validator.validate(Collections.singletonList(night("2026-12-15", 10, 20, "1.7654321E9")));
        // A start equal to the end is accepted. Only an end before the start, as below, is
        // rejected.
        validator.validate(Collections.singletonList(night("2026-12-15", 10, 10, "12")));
        rejects(validator, Collections.singletonList(night("2026-12-15", 20, 10, "12")));
        // The date must be in the year-month-day form with dashes that the accepted nights use.
        rejects(validator, Collections.singletonList(night("15.12.2026", 10, 20, "12")));
        rejects(validator, Collections.singletonList(night("2026-12-15", 10, 20, "yesterday")));
        rejects(validator, Collections.singletonList(night("2026-12-15", 10, 20, null)));
    }

    private static UserData user(String sex, int sleepTimeGoal) {
        UserData user = new UserData();
        user.setSex(sex);
        user.setSleepTimeGoal(sleepTimeGoal);
        return user;
    }

    private static SleepData night(String date, double start, double end, String updated) {
        // The zone, the two numbers, and the empty maps and arrays are the same in every night, so
        // only the date, start, end and updated values decide the result.
        return new SleepData(date, "Europe/Helsinki", start, end, 0, 30, Collections.<String, Float>emptyMap(),
                Collections.<String, TimeValueTrack>emptyMap(), new String[0], new int[0], updated);
    }

    private static void rejects(ModelValidator validator, Object model) {
        try {
            validator.validate(model);
            fail("Accepted");
        } catch (CloudManagerRuntimeException expected) {
        }
    }
}
