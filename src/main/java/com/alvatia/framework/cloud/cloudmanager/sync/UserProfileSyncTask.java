package com.alvatia.framework.cloud.cloudmanager.sync;

import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApi;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.cloud.cloudmanager.tasks.ApiErrorTask;
import com.alvatia.framework.cloud.cloudmanager.tasks.ChainedTask;
import com.alvatia.framework.cloud.cloudmanager.tasks.UserProfileFetchTask;
import com.alvatia.framework.cloud.cloudmanager.tasks.UserProfileUploadTask;
import com.alvatia.framework.user.PersonalInfo;
import com.alvatia.framework.user.UserDataStorage;

import rx.Observable;

/**
 * Syncs the profile in one direction. Once it has been uploaded, the cloud copy is fetched into
 * local storage. Before that, the local copy is uploaded.
 */
public class UserProfileSyncTask extends ChainedTask<Void, Void> {

    private final UserDataStorage profileStore;

    private final CloudUserAccessData accessData;

    private final CloudApi api;

    /** The profile the upload branch sends; null for a fetch. */
    private PersonalInfo uploadedProfile;

    public UserProfileSyncTask(UserDataStorage profileStore, CloudUserAccessData accessData, CloudApi api) {
        this.profileStore = profileStore;
        this.accessData = accessData;
        this.api = api;
    }

    @Override
    protected CloudTask<Void> source() {
        if (profileStore.isPersonalInfoUploaded()) {
            return new ApiErrorTask<PersonalInfo, Void>() {
                @Override
                protected CloudTask<PersonalInfo> source() {
                    return new UserProfileFetchTask(
                            UserProfileSyncTask.this.accessData, UserProfileSyncTask.this.api)
                            .run();
                }

                @Override
                protected Observable<Void> wrapResult(PersonalInfo profile) {
                    // Checked again when the fetch completes. If the flag was cleared in the
                    // meantime, the fetched profile does not overwrite the local one, and the flag
                    // stays cleared.
                    if (UserProfileSyncTask.this.profileStore.isPersonalInfoUploaded()) {
                        UserProfileSyncTask.this.profileStore.savePersonalInfo(profile);
                        UserProfileSyncTask.this.profileStore.markPersonalInfoUploaded();
                    }
                    return Observable.just((Void) null);
                }
            }.run();
        }
        PersonalInfo profile = this.profileStore.loadPersonalInfo();
        this.uploadedProfile = profile;
        return new UserProfileUploadTask(
                this.accessData, this.api, profile).run();
    }

    @Override
    protected Observable<Void> wrapResult(Void result) {
        // Runs after either branch succeeds. After an upload the flag is set only if the local
        // profile is still the one uploaded, so an edit made meanwhile is uploaded by the next sync.
        if (this.uploadedProfile != null && this.uploadedProfile.equals(this.profileStore.loadPersonalInfo())) {
            this.profileStore.markPersonalInfoUploaded();
        }
        return Observable.just((Void) null);
    }
}
