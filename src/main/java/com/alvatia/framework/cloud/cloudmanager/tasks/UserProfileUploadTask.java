/*
 * Uploads a PersonalInfo with putUserData after mapping it to UserData, and wrapResult passes the
 * API result through unchanged. The mapping mirrors UserProfileFetchTask. Name, birth date,
 * weight, height, goal and tip audiences are copied directly, and the sex enum is turned into a
 * lowercase string or null.
 */
package com.alvatia.framework.cloud.cloudmanager.tasks;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudapi.model.UserData;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.user.PersonalInfo;

import rx.Observable;

public class UserProfileUploadTask extends ApiErrorTask<Void, Void> {

    private final CloudUserAccessData accessData;

    private final PersonalInfo profile;

    private final CloudApi api;

    public UserProfileUploadTask(CloudUserAccessData accessData, CloudApi api, PersonalInfo profile) {
        this.accessData = accessData;
        this.api = api;
        this.profile = profile;
    }

    @Override
    protected CloudTask<Void> source() {
        // The mapping runs when source() is called, so it uses the profile's field values at that
        // moment.
        return api.putUserData(accessData.accessToken, accessData.userId, toUserData(profile));
    }

    @Override
    protected Observable<Void> wrapResult(Void result) {
        return Observable.just(result);
    }

    private UserData toUserData(PersonalInfo profile) {
        UserData user = new UserData();
        user.setName(profile.getName());
        user.setDateOfBirth(profile.getDateOfBirth());

        // FEMALE and MALE map to lowercase strings. A null sex or any other constant, such as
        // UNDEFINED, sends null, which the fetch side maps back to UNDEFINED.
        String sexString = null;
        if (profile.getSex() != null) {
            switch (profile.getSex()) {
            case FEMALE:
                sexString = "female";
                break;
            case MALE:
                sexString = "male";
                break;
            default:
                break;
            }
        }
        user.setSex(sexString);

        user.setWeight(profile.getWeight());
        user.setHeight(profile.getHeight());
        user.setSleepTimeGoal(profile.getSleepTimeGoal());
        // getTipAudiences() is read twice and must be non-null. The array is sized exactly to the
        // list, so toArray fills it rather than allocating a new one.
        user.setTipAudiences(profile.getTipAudiences().toArray(new String[profile.getTipAudiences().size()]));
        return user;
    }
}
