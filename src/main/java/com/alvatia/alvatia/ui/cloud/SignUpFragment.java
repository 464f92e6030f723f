/*
 * Sign-up form: uses the sign-up layout and authenticates through the cloud manager's login call;
 * the base class handles validation, results and errors.
 */
package com.alvatia.alvatia.ui.cloud;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;

public class SignUpFragment extends CloudSignInFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_sign_up;
    }

    @Override
    public CloudTask<CloudAccessToken> authenticate(String email, String password) {
        return AppServices.getCloudManager().login(email, password);
    }
}
