/*
 * Fetches user data with the access token and user id, then maps the UserData into a PersonalInfo.
 * Goal, name, birth date, weight, height and tip audiences are copied directly. The sex string is
 * upper-cased to select the enum constant, and a missing one becomes UNDEFINED.
 */
package com.alvatia.framework.cloud.cloudmanager.tasks;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudapi.model.UserData;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.user.PersonalInfo;
import com.alvatia.framework.user.PersonalInfo.Sex;

import java.util.Arrays;
import java.util.Locale;

import rx.Observable;

public class UserProfileFetchTask extends ApiErrorTask<UserData, PersonalInfo> {

    private final CloudUserAccessData accessData;

    private final CloudApi api;

    public UserProfileFetchTask(CloudUserAccessData accessData, CloudApi api) {
        this.accessData = accessData;
        this.api = api;
    }

    @Override
    protected CloudTask<UserData> source() {
        return api.getUserData(accessData.accessToken, accessData.userId);
    }

    @Override
    protected Observable<PersonalInfo> wrapResult(UserData user) {
        return Observable.just(toUserProfile(user));
    }

    private PersonalInfo toUserProfile(UserData userData) {
        PersonalInfo info = new PersonalInfo();
        // intValue() unboxes, so a null goal throws NullPointerException.
        info.setSleepTimeGoal(userData.getSleepTimeGoal().intValue());
        info.setName(userData.getName());
        info.setDateOfBirth(userData.getDateOfBirth());

        if (userData.getSex() != null) {
            // Locale.US keeps upper-casing independent of the device locale, so "female" becomes
            // FEMALE. A string that names no constant makes valueOf throw
            // IllegalArgumentException.
            Sex sex = Sex.valueOf(userData.getSex().toUpperCase(Locale.US));
            info.setSex(sex);
        } else {
            info.setSex(Sex.UNDEFINED);
        }
        info.setWeight(userData.getWeight());
        info.setHeight(userData.getHeight());
        // Arrays.asList returns a fixed-size list backed by the API's array.
        info.setTipAudiences(Arrays.asList(userData.getTipAudiences()));

        return info;
    }
}
