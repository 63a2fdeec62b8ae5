/*
 * Exercises push registration and push-message handling against a local IcmServer, started before
 * and stopped after each test. Registration runs when MainActivity launches; its outcome is read
 * from "Response code" log lines under the "Utilities" tag, from the server's recorded
 * registrations and from AppPreferences' sent flag. Messages are delivered by starting
 * AppGcmListenerService with an intent of data extras; the one notification it posts then has its
 * tap intent launched to see which screen opens. Build.SERIAL, the Android ID and the
 * icm.server.dir property are changed by one test and put back, in finally blocks where a failure
 * could skip the reset.
 */
package com.om.mahalaxmi.namo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.iid.InstanceID;

import icmserver.IcmServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Push registration and push messages, against the ICM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Read once when the class loads; the refusal test points the property at another directory
     * for one server start and restores this path afterwards.
     */
    private static final File SERVER_DIR = new File(System.getProperty("icm.server.dir"));
    /**
     * Set as the device's Android ID before each test and expected back as the posted "deviceid".
     */
    static final String ANDROID_ID = "3f6a1c2be8d94b07";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    private IcmServer server;

    @Before
    public void startServer() throws Exception {
        // Set before the server starts and before any launch, so registration has a device ID to
        // post.
        giveAndroidId(ANDROID_ID);
        server = IcmServer.start();
    }

    /** The host's part: the device's Android ID, which Robolectric leaves unset. */
    static void giveAndroidId(String id) {
        // Writes the secure setting through the application's content resolver; an empty string
        // makes the device look as if it had none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startRegistersTokenOnceAndTokenRefreshSubscribesTheNewOne() throws Exception {
        TestScreens.launchMain();
        // Registration runs off the main thread, so the test polls until the sent flag is set.
        TestScreens.waitFor(prefs::isGCMKeySentToServer);
        // One logged code of 100 goes with a successful registration in these tests.
        assertEquals(List.of(100), responseCodes());
        // The token read back with the app's sender ID must equal the one the server received.
        String token = InstanceID.getInstance(app).getToken(MainActivity.GCM_SENDER_ID, "GCM", null);
        assertEquals(List.of(registration(token)), server.registrations);

        // the next start does not register again
        TestScreens.launchMain();
        // Gives a second launch time to register if it were going to, before checking that no new
        // code was logged.
        Thread.sleep(500);
        assertEquals(List.of(100), responseCodes());
        assertEquals(1, server.registrations.size());

        // Google refreshes the token: the sender's new one is subscribed with the saved credentials
        Robolectric.buildService(AppInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        TestScreens.waitFor(() -> server.registrations.size() == 2);
        String renewed = InstanceID.getInstance(app).getToken(MainActivity.GCM_SENDER_ID, "GCM", null);
        assertNotEquals(token, renewed);
        assertEquals(registration(renewed), server.registrations.get(1));
    }

    @Test
    public void serverRefusalsReachTheAppAsCodesAndLeaveTheFlagUnset() throws Exception {
        // the app is not known with these credentials
        Path otherApps = Files.createTempDirectory("icm");
        // Only another app's credentials are listed, while the blobs file is copied unchanged, so
        // credentials are the only difference.
        Files.writeString(otherApps.resolve("apps.properties"), "3=OTHER_KEY,OTHER_SECRET\n");
        Files.copy(new File(SERVER_DIR, "blobs.properties").toPath(), otherApps.resolve("blobs.properties"));
        server.stop();
        System.setProperty("icm.server.dir", otherApps.toString());
        try {
            server = IcmServer.start();
        } finally {
            // Restored even if the start fails, since later starts in this and other tests expect
            // the usual directory.
            System.setProperty("icm.server.dir", SERVER_DIR.getPath());
        }
        assertEquals(103, startAndGetResponseCode());

        // a device without serial number and Android ID posts an empty device ID
        server.stop();
        server = IcmServer.start();
        String serial = Build.SERIAL;
        // SERIAL is a static final field, so it is overwritten through reflection and put back in
        // the finally block.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        giveAndroidId("");
        try {
            assertEquals(104, startAndGetResponseCode());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
        }

        server.stop();
        // With no server listening, the app logs 106 and leaves the flag unset.
        assertEquals(106, startAndGetResponseCode());
        // No refused attempt was recorded as a registration.
        assertTrue(server.registrations.isEmpty());
    }

    @Test
    public void messageShowsNotificationAndTapOpensItsUrlInBrowser() {
        // A JSON message supplies the notification's title and text; action_value is the link the
        // tap should open.
        deliver("message", "{\"title\":\"Navratri\",\"description\":\"Nine new aartis\"}",
                "action_value", "https://example.org/navratri");
        Notification notification = notification();
        assertEquals("Navratri", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nine new aartis", notification.extras.getString(Notification.EXTRA_TEXT));

        MainActivity main = tap(notification);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/navratri", browser.getDataString());
        // MainActivity hands the link to a browser view intent and finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void plainTextMessageWithoutUrlOrBlobCountTapShowsHomeScreen() {
        // blob keys without "totalblobs" carry no blob
        deliver("message", "Happy Diwali", "blobid1", "1", "content_type1", "image/png");
        Notification notification = notification();
        assertEquals("Happy Diwali", notification.extras.getString(Notification.EXTRA_TITLE));
        // A plain-text message becomes the title, with empty body text.
        assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppPreferences.NO_BLOB, prefs.getBlobID());

        MainActivity main = tap(notification);
        assertNotNull(TestScreens.shown(main));
        assertEquals("Aarti Sangrah", main.toolbarTitle.getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void imageBlobIsDownloadedAndTapShowsItInBlobScreen() throws Exception {
        deliver("message", "{\"title\":\"Offer\",\"description\":\"Tap to see\"}", "totalblobs", "1",
                "blobid1", "1", "content_type1", "image/png", "name1", "offer.png", "size1", "464");
        // The path is saved once the download finishes, so the test waits on it.
        TestScreens.waitFor(() -> !prefs.getBlobFilePath().isEmpty());
        // The file name is fixed as BlobImage.png, not taken from the message's name1.
        File saved = new File(Environment.getExternalStorageDirectory(), "Mahalaxmi Aarti/BlobImage.png");
        assertEquals(saved.getPath(), prefs.getBlobFilePath());
        assertArrayEquals(serverBlob("offer.png"), Files.readAllBytes(saved.toPath()));

        BlobContentScreen screen = tap(notification());
        assertEquals(View.VISIBLE, screen.interstitialAdView.getVisibility());
        assertEquals(120, ((BitmapDrawable) screen.interstitialAdView.getDrawable()).getBitmap().getWidth());
        TestScreens.screenshot(screen, "blob_image");

        screen.interstitialAdView.performClick();
        TestScreens.idle();
        assertStartedMain(screen);
        // getNextStartedActivity removes the start it returns, so this second check needs a second
        // start from the cross button.
        screen.crossImage.performClick();
        TestScreens.idle();
        assertStartedMain(screen);
    }

    @Test
    public void htmlBlobIsFetchedIntoFilesFolderAndNoBlobClosesToMain() throws Exception {
        // keys carry the blob's index; the first blob is the one shown
        deliver("message", "Aarti timings", "totalblobs", "2", "blobid1", "2", "content_type1", "text/html",
                "blobid2", "1", "content_type2", "image/png");
        TestScreens.waitFor(() -> !prefs.getBlobFilePath().isEmpty());
        // The first blob's ID, 2, is the one saved, not the lowest ID.
        assertEquals(2, prefs.getBlobID());

        // the stored page lies outside the files folder, so the screen fetches it afresh into it
        File page = new File(app.getFilesDir(), "BlobHtml.html");
        // The path saved at download time lies outside the app's files folder.
        assertNotEquals(page.getPath(), prefs.getBlobFilePath());
        BlobContentScreen screen = tap(notification());
        // Opening the screen fetches the page again into the files folder and saves that path.
        TestScreens.waitFor(() -> page.getPath().equals(prefs.getBlobFilePath()));
        assertArrayEquals(serverBlob("offer.html"), Files.readAllBytes(page.toPath()));
        assertEquals(View.VISIBLE, screen.blobWebview.getVisibility());
        // The web view loads the page by its file URL.
        assertEquals("file://" + page.getPath(), shadowOf(screen.blobWebview).getLastLoadedUrl());
        screen.onBackPressed();
        TestScreens.idle();
        assertStartedMain(screen);

        // With no blob saved, the screen starts MainActivity straight away and finishes.
        prefs.saveBlobID(AppPreferences.NO_BLOB);
        screen = tap(notification());
        assertStartedMain(screen);
    }

    private Map<String, String> registration(String token) {
        // The form fields one registration should post; ApiID is compared as a string.
        return Map.of("regId", token, "ApiID", "" + MainActivity.ApiID, "ApiKey", MainActivity.ApiKey,
                "ApiSecret", MainActivity.ApiSecret, "deviceid", ANDROID_ID,
                "os", "android", "appid", app.getPackageName());
    }

    /** The codes the app's registration logged ("Response code: N"). */
    private static List<Integer> responseCodes() {
        List<Integer> codes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Utilities")) {
            if (item.msg.startsWith("Response code: ")) {
                // "Response code: " is 15 characters long, so substring(15) leaves just the
                // number, e.g. "Response code: 103" gives 103.
                codes.add(Integer.parseInt(item.msg.substring(15)));
            }
        }
        return codes;
    }

    private int startAndGetResponseCode() throws Exception {
        // Clearing earlier logs means the first code found belongs to this launch.
        ShadowLog.clear();
        TestScreens.launchMain();
        TestScreens.waitFor(() -> !responseCodes().isEmpty());
        assertFalse(prefs.isGCMKeySentToServer());
        return responseCodes().get(0);
    }

    /** Google delivers a message: its data keys and values, sent by the app's sender ID. */
    private static void deliver(String... data) {
        Intent intent = new Intent().putExtra("from", MainActivity.GCM_SENDER_ID);
        // Arguments come in key, value pairs; an odd count makes data[i + 1] run past the array
        // and throw.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(AppGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Each test delivers one message, so exactly one notification is expected.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Starts what the notification's tap intent holds, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T tap(Notification notification) {
        // The intent saved in the notification's pending intent, started below as the system would
        // on a tap.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        try {
            // The activity class comes from the intent's component; the caller's expected type is
            // unchecked and must match it.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume before the looper idles.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            TestScreens.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertStartedMain(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private static byte[] serverBlob(String name) throws Exception {
        // The bytes the server serves for that blob, read from its directory, to compare with what
        // the app saved.
        return Files.readAllBytes(new File(SERVER_DIR, "blobs/" + name).toPath());
    }
}
