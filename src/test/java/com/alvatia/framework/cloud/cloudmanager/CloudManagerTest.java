/*
 * Drives CloudManager's account, sync and feedback tasks against a local CloudServer and checks
 * the results two ways: on the values the tasks return, and on what the server recorded. The
 * server's URL goes into the "alvatia.cloud.endpoint" system property before any service is built.
 * Each test then builds the storages, the API client and the manager in the order buildServices
 * uses. Single tasks run to their end through await, which blocks on the task's observable. Syncs
 * are started with startSync and end when the CLOUD_SYNC_FINISHED broadcast arrives; the main
 * looper is pumped until then. signOutAndIn empties local storage and rebuilds every service, so a
 * later sync has to download what an earlier one uploaded.
 */
package com.alvatia.framework.cloud.cloudmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alvatia.encoding.EncodedData;
import com.alvatia.encoding.ItemDescriptor;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudapi.CloudApiClient;
import com.alvatia.framework.cloud.cloudapi.model.CloudAccessToken;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.DeviceInfo;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.ErrorCode;
import com.alvatia.framework.data.HasStartTime;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Sample;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.data.Track;
import com.alvatia.framework.storage.SessionStorage;
import com.alvatia.framework.tips.TipSelection;
import com.alvatia.framework.tips.TipStorage;
import com.alvatia.framework.tips.TipsManager;
import com.alvatia.framework.user.PersonalInfo;
import com.alvatia.framework.user.UserDataStorage;
import com.alvatia.stubs.cloud.CloudServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The cloud jobs against the server stand-in, through CloudManager built as AppServices builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudManagerTest {

    /**
     * Action CloudManager broadcasts when a sync ends; sync waits for exactly one of these per
     * call.
     */
    private static final String FINISHED = "com.alvatia.framework.cloud.cloudmanager.CloudManager.action.CLOUD_SYNC_FINISHED";
    /**
     * Prefix of the extra keys; sync appends "SYNC_ERROR" and "LATEST_UPDATED_TIME" to it.
     */
    private static final String EXTRA = "com.alvatia.framework.cloud.cloudmanager.CloudManager.extra.";

    /**
     * One application context shared by the storages, the manager and the receivers, so they all
     * see the same files and broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer server;
    /**
     * These storages and the manager are replaced on every call to buildServices, including the
     * one inside signOutAndIn.
     */
    private SessionStorage dataStore;
    private TipStorage tipStore;
    private TipsManager tipsManager;
    private UserDataStorage userDataStorage;
    private CloudManager cloudManager;

    @Before
    public void startServer() throws Exception {
        // A new server per test, so no account or night from one test is seen by another.
        server = CloudServer.start();
        // Set before buildServices so that the services it creates point at this test's server.
        System.setProperty("alvatia.cloud.endpoint", server.url());
        buildServices();
    }

    @After
    public void stopServer() {
        // Cleared so no later test picks up the URL of this stopped server.
        System.clearProperty("alvatia.cloud.endpoint");
        server.stop();
    }

    @Test
    public void signUpThenSignIn() throws Throwable {
        // login on an unknown e-mail creates the account; the returned user must be the id the
        // server keeps for that e-mail.
        CloudAccessToken signedUp = await(cloudManager.login("ann@example.org", "secret1"));
        assertEquals(server.users().get("ann@example.org"), signedUp.user);

        CloudAccessToken signedIn = await(cloudManager.requestToken("ann@example.org", "secret1"));
        assertEquals(signedUp.user, signedIn.user);
        // A second sign-in with the same credentials keeps the user but issues a different access
        // token.
        assertFalse(signedIn.accessToken.equals(signedUp.accessToken));
    }

    @Test
    public void accountErrorsGiveTheirCodes() throws Throwable {
        await(cloudManager.login("ann@example.org", "secret1"));
        // Wrong password: invalid credentials. Same e-mail again: username exists.
        assertEquals(103, errorCode(cloudManager.requestToken("ann@example.org", "wrong")));
        assertEquals(102, errorCode(cloudManager.login("ann@example.org", "other")));

        // With the server gone the request cannot connect, which ApiErrorTaskTest shows is kept as
        // code 100.
        server.stop();
        assertEquals(100, errorCode(cloudManager.requestToken("ann@example.org", "secret1")));
    }

    @Test
    public void passwordResetIsSentForAKnownEmailOnly() throws Throwable {
        await(cloudManager.login("ann@example.org", "secret1"));
        assertEquals("ann@example.org", await(cloudManager.requestPasswordReset("ann@example.org")).email);
        // The server logs each reset it sends; exactly one entry proves a single request reached
        // it.
        assertEquals(Collections.singletonList("ann@example.org"), server.passwordResets());

        // An e-mail with no account makes the reset task fail with 105 and adds nothing to the
        // server's list.
        assertEquals(105, errorCode(cloudManager.requestPasswordReset("bob@example.org")));
    }

    @Test
    public void syncUploadsAStoredNightAndAFreshStorageDownloadsIt() throws Throwable {
        signUp("ann@example.org");
        CalendarDate date = new CalendarDate(20261215);
        // A night saved locally before the first sync, with tip "3" chosen for the same date, so
        // the upload carries both.
        dataStore.saveFragment(night(date, 1000));
        tipsManager.saveTipsForDay(new TipSelection(Collections.singletonList(tipsManager.getTip("3")), 1), date);

        sync("0");
        List<JsonObject> nights = server.nights(server.users().get("ann@example.org"));
        assertEquals(1, nights.size());
        assertEquals("2026-12-15", nights.get(0).get("date").getAsString());
        assertEquals(3, nights.get(0).getAsJsonArray("tips").get(0).getAsInt());
        // getFragments stays empty both after this upload and after the download below, while
        // getFragment still finds the night by its date.
        assertTrue(dataStore.getFragments().isEmpty());

        // Fresh, empty storages signed in as the same user; only the server still holds the night.
        signOutAndIn("ann@example.org");
        // With "0" the sync downloads the night, and the time it reports is that night's updated
        // value on the server.
        assertEquals(nights.get(0).get("updated").getAsString(), sync("0"));
        Session downloaded = dataStore.getFragment(date);
        assertEquals(87.5f, downloaded.getEvent("total_sleep_score").getValue(), 0);
        assertEquals(2, downloaded.getChannel("sleep_stages").getSamples().size());
        assertEquals(Collections.singleton("snoring"), downloaded.getFlags());
        assertTrue(dataStore.getFragments().isEmpty());
        // The tip chosen for the date comes back with the night.
        assertEquals("3", tipsManager.getTipsForDay(date).get(0).getId());
    }

    @Test
    public void aSyncDownloadsOnlyNightsUpdatedAfterTheLatestItSaw() throws Throwable {
        signUp("ann@example.org");
        CalendarDate first = new CalendarDate(20261214);
        CalendarDate second = new CalendarDate(20261215);
        // First night starts at 1000 and second at 90000, so the two sessions built by night do
        // not overlap.
        dataStore.saveFragment(night(first, 1000));
        sync("0");
        dataStore.saveFragment(night(second, 90000));
        // This sync sees the first night again (stored here already) and uploads the second.
        String latest = sync("0");
        // The reported time is the first night's, server entry 0: this sync received it back from
        // the server, while the second night was only uploaded by it.
        assertEquals(server.nights(server.users().get("ann@example.org")).get(0).get("updated").getAsString(), latest);

        signOutAndIn("ann@example.org");
        // Passing that time back makes the fresh storage receive only what was updated later, so
        // the first night stays absent and the second arrives.
        String next = sync(latest);
        assertNull(dataStore.getFragment(first));
        assertNotNull(dataStore.getFragment(second));
        // The reported time has now moved on to the second night's updated value.
        assertEquals(server.nights(server.users().get("ann@example.org")).get(1).get("updated").getAsString(), next);
    }

    @Test
    public void profileGoesUpAndComesBack() throws Throwable {
        signUp("ann@example.org");
        PersonalInfo profile = new PersonalInfo();
        profile.setName("Ann");
        profile.setSex(PersonalInfo.Sex.FEMALE);
        profile.setDateOfBirth(new CalendarDate(19850412));
        profile.setWeight(61.5f);
        profile.setHeight(170f);
        // Sleep goal in seconds; 27000 s is 7.5 hours.
        profile.setSleepTimeGoal(27000);
        profile.setTipAudiences(new ArrayList<>(Arrays.asList("general", "shift_workers")));
        userDataStorage.savePersonalInfo(profile);

        // Upload of the saved profile; the uploaded flag is set only once the server holds it.
        sync("0");
        assertTrue(userDataStorage.isPersonalInfoUploaded());
        JsonObject stored = server.userData(server.users().get("ann@example.org"));
        // The server stores the sex in lower case and the date of birth as a year-month-day
        // string.
        assertEquals("female", stored.get("sex").getAsString());
        assertEquals("1985-04-12", stored.get("date_of_birth").getAsString());

        // Signing out puts the defaults back; the next sync fetches the profile.
        userDataStorage.resavePersonalInfo();
        // Defaults differ from the uploaded profile, so equality after the next sync proves the
        // profile was fetched back.
        assertFalse(profile.equals(userDataStorage.loadPersonalInfo()));
        sync("0");
        assertEquals(profile, userDataStorage.loadPersonalInfo());
        assertTrue(userDataStorage.isPersonalInfoUploaded());
    }

    @Test
    public void aProfileEditDuringASyncIsUploadedByTheNext() throws Throwable {
        signUp("ann@example.org");
        PersonalInfo profile = userDataStorage.loadPersonalInfo();
        // Edits while a fetch and then while an upload is under way stay marked for upload.
        profile.setName("Ann");
        // The save runs inside the synchronized block in sync, before the server answers, so it
        // lands while the sync is still fetching.
        sync("0", () -> userDataStorage.savePersonalInfo(profile));
        // An edit made after the sync began must not be marked uploaded by that sync.
        assertFalse(userDataStorage.isPersonalInfoUploaded());
        profile.setName("Anna");
        sync("0", () -> userDataStorage.savePersonalInfo(profile));
        assertFalse(userDataStorage.isPersonalInfoUploaded());

        // A sync with no edit in flight uploads the last saved name and only then sets the flag.
        sync("0");
        assertEquals("Anna", server.userData(server.users().get("ann@example.org")).get("name").getAsString());
        assertTrue(userDataStorage.isPersonalInfoUploaded());
    }

    @Test
    public void feedbackUploadsTheNightsRecordingsSignedInAndAnonymously() throws Throwable {
        signUp("ann@example.org");
        // Bytes expected back unchanged in the session part the server keys as
        // "sampled_track_data_normal".
        byte[] signal = {1, 0, 2, 0, 3, 0, 4, 0};
        CalendarDate date = new CalendarDate(20261215);
        dataStore.saveFragment(night(date, 1000));
        // The recording starts at 1200, inside the 900 to 31000 range that night gives a night
        // starting at 1000.
        record(1200, signal);

        // Feedback for a date uploads that date's recording and night along with the text, under
        // the signed-in user.
        await(cloudManager.uploadFeedback(date, "Woke up twice", "ann@example.org"));
        String userId = server.users().get("ann@example.org");
        CloudServer.Received session = server.sessions().get(0);
        assertEquals(userId, session.owner);
        assertArrayEquals(signal, session.parts.get("sampled_track_data_normal"));
        assertEquals(1200, session.json.get("start_timestamp").getAsDouble(), 0);
        assertEquals(1, server.nights(userId).size());
        assertEquals("Woke up twice", server.feedback().get(0).json.get("feedback_text").getAsString());
        // The uploaded recording is gone from local storage afterwards.
        assertTrue(dataStore.getSessionInfosBetween(900, 31000).isEmpty());

        // Without access data the next upload is anonymous and owned by the device id that the API
        // client was built with.
        cloudManager.clearUserAccessData();
        CalendarDate nextDate = new CalendarDate(20261216);
        dataStore.saveFragment(night(nextDate, 90000));
        record(90200, signal);
        await(cloudManager.uploadFeedback(nextDate, "Snored", null));
        String uuid = DeviceInfo.getDeviceId(context).toString();
        assertTrue(server.sessions().get(1).anonymous);
        assertEquals(uuid, server.sessions().get(1).owner);
        // The anonymous upload files the night under the device id, not under the user.
        assertEquals(1, server.nights(uuid).size());
        CloudServer.Received feedback = server.feedback().get(1);
        assertTrue(feedback.anonymous);
        assertEquals("2026-12-16", feedback.json.get("date").getAsString());
    }

    /** The storages, the API client and the manager as AppServices builds them. */
    private void buildServices() throws Exception {
        dataStore = new SessionStorage(context);
        tipStore = new TipStorage(context);
        tipsManager = new TipsManager(context, tipStore);
        // Defaults that UserDataStorage falls back to: a goal of 480 minutes (28800 s) and the
        // first audience TipsManager lists.
        PersonalInfo defaultSleepGoal = new PersonalInfo();
        defaultSleepGoal.setSleepTimeGoal(480 * 60);
        defaultSleepGoal.setTipAudiences(new ArrayList<>(Collections.singletonList(
                tipsManager.getTipAudiences().get(0).getAudienceId())));
        userDataStorage = new UserDataStorage(context, defaultSleepGoal);
        // The client carries the device id string, the same owner that the anonymous uploads in
        // the feedback test are checked against.
        CloudApiClient cloudApiClient = new CloudApiClient(DeviceInfo.getDeviceId(context).toString(), context);
        cloudManager = new CloudManager(context, cloudApiClient, dataStore, tipStore, userDataStorage);
    }

    private void signUp(String email) throws Throwable {
        // login creates the account; storing the access data afterwards is what makes later syncs
        // and uploads run as this user.
        CloudAccessToken token = await(cloudManager.login(email, "secret1"));
        cloudManager.setUserAccessData(new CloudUserAccessData(token.user, email, token.accessToken));
    }

    /** Clears the local data as a sign-out does, then signs in again with new services. */
    private void signOutAndIn(String email) throws Throwable {
        // Local nights and day tips are cleared before the rebuild, so the new instances read only
        // the emptied storage.
        dataStore.clear();
        tipStore.removeAllTipsSavedForDays();
        buildServices();
        CloudAccessToken token = await(cloudManager.requestToken(email, "secret1"));
        cloudManager.setUserAccessData(new CloudUserAccessData(token.user, email, token.accessToken));
    }

    /** Runs a sync to its end and gives the latest updated time it reports. */
    private String sync(String latestUpdated) throws Exception {
        // No action between starting the sync and the server answering.
        return sync(latestUpdated, () -> { });
    }

    /**
     * Runs a sync to its end; meanwhile runs after the sync has started and before the server
     * answers it, as the server answers only while nobody else holds its lock.
     */
    private String sync(String latestUpdated, Runnable meanwhile) throws Exception {
        // Filled by the receiver when the main looper delivers the broadcast.
        final List<Intent> finished = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        };
        // Registered before startSync so a quick finish cannot be missed.
        context.registerReceiver(receiver, new IntentFilter(FINISHED));
        // Holding the server's monitor keeps its answers back until meanwhile has run.
        synchronized (server) {
            cloudManager.startSync(new SyncSettings(latestUpdated));
            meanwhile.run();
        }
        // Polls for up to 20 seconds: sleeps 10 ms so background work can proceed, then idles the
        // main looper so a queued broadcast reaches the receiver, and stops at the first one.
        for (long end = System.currentTimeMillis() + 20000; finished.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        context.unregisterReceiver(receiver);
        // A timeout leaves the list empty and fails here; a second broadcast would fail too.
        assertEquals(1, finished.size());
        // Any error put in the broadcast fails the test.
        assertNull(finished.get(0).getSerializableExtra(EXTRA + "SYNC_ERROR"));
        return finished.get(0).getStringExtra(EXTRA + "LATEST_UPDATED_TIME");
    }

    private static Session night(CalendarDate date, double start) {
        // For start 1000 the sleep runs from 1000 to 29000 and the range from 900 to 31000, the
        // window the feedback test checks.
        Session night = new Session(start, start + 28000, start - 100, start + 30000, date, "Europe/Helsinki");
        night.putEvent("total_sleep_score", new Reading(87.5f));
        // Two stage samples 1000 s apart, W then S, stored as uint8 character codes.
        night.putChannel("sleep_stages", new Channel(Arrays.asList(new Sample(start, (int) 'W'),
                new Sample(start + 1000, (int) 'S')), "uint8"));
        night.addFlag("snoring");
        return night;
    }

    /** A closed recording starting at the given time, with one signal and a heart-rate track. */
    private void record(double start, byte[] signal) throws Exception {
        HasStartTime session = dataStore.startSession(start);
        // Descriptor for the "normal" signal, written through writeTrackData with the raw bytes.
        ItemDescriptor normal = new ItemDescriptor("normal", "1.0", "uint16", 2);
        dataStore.writeTrackData(new EncodedData(Collections.singletonMap(normal, signal), 0, 2, 0.2), session);
        dataStore.appendFragment(new Track("heart_rate", Collections.singletonList(new Sample(0.2, 60f)), "float32"), session);
        // Closing the session with NO_ERROR makes it a finished recording that feedback can
        // upload.
        dataStore.setSessionMetadata(session, ErrorCode.NO_ERROR);
    }

    private static <T> T await(CloudTask<T> task) throws Throwable {
        try {
            // Blocks until the task's observable completes and returns its last value; a failure
            // surfaces wrapped in a RuntimeException.
            return task.execute().toBlocking().last();
        } catch (RuntimeException e) {
            // Rethrowing the cause lets errorCode catch CloudTaskException directly; a
            // RuntimeException without a cause is thrown as it is.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    private static int errorCode(CloudTask<?> task) throws Throwable {
        try {
            await(task);
        } catch (CloudTaskException e) {
            return e.errorCode;
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("The task did not fail");
        return 0;
    }
}
