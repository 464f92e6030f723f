/*
 * Sign-in form: uses the sign-in layout and authenticates by requesting an access token from the
 * cloud manager with the entered email and password.
 */
package com.alvatia.alvatia.ui.cloud;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;

public class SignInFragment extends CloudSignInFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_sign_in;
    }

    @Override
    public CloudTask<CloudAccessToken> authenticate(String email, String password) {
        return AppServices.getCloudManager().requestToken(email, password);
    }
}
