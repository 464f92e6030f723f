/*
 * Shares one local server across all tests of a subclass. It starts once before the class, its
 * address goes into a system property that the app's client is built with, and both are removed
 * after the class. Subclasses use the helpers to make accounts and sign the app in without going
 * through the screens.
 */
package com.alvatia.alvatia;

import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.stubs.cloud.CloudServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;

/**
 * Base of test classes that run the app against the cloud server stand-in: the server starts before
 * Robolectric starts the app for each test, so that the app's client is built with its address.
 */
public abstract class WithCloud {

    protected static CloudServer server;

    @BeforeClass
    public static void start() throws IOException {
        server = CloudServer.start();
        System.setProperty("alvatia.cloud.endpoint", server.url());
    }

    @AfterClass
    public static void stop() {
        // The property is cleared first, so no later app picks up the address of a stopped server.
        System.clearProperty("alvatia.cloud.endpoint");
        server.stop();
    }

    /** Creates an account (password "secret1") through the app's cloud client. */
    protected static CloudAccessToken createAccount(String email) {
        // Blocks until the request finishes and returns the last token it emitted.
        return AppServices.getCloudManager().login(email, "secret1").execute().toBlocking().last();
    }

    /** Creates an account and leaves the app signed in with it, as a sign-in does; gives its user id. */
    protected static String signedIn(String email) {
        CloudAccessToken token = createAccount(email);
        signIn(token, email);
        return token.user;
    }

    /** Leaves the app signed in with a token the service gave, as the sign-in screen does. */
    public static void signIn(CloudAccessToken token, String email) {
        CloudUserAccessData data = new CloudUserAccessData(token.user, email, token.accessToken);
        AppServices.getCloudManager().setUserAccessData(data);
        AppServices.getUserSettings().setCloudUserAccessData(data);
        AppServices.getUserSettings().setShouldShowWelcomeScreen(false);
    }
}
