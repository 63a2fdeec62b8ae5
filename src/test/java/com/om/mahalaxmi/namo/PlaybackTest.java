/*
 * Exercises the play screen and its background service under Robolectric: seeking and stepping,
 * repeat modes and play all, background images, setting a song as ringtone, the foreground
 * notification and its taps, and pausing for calls, then the time and percentage rules in
 * Utilities. ShadowMediaPlayer reports every source as a 2:05 track, and playback advances only
 * when idle moves the main looper's clock, so a song completes after idle(DURATION + 200).
 * Robolectric never runs a started service by itself; runStartedService builds or reuses it from
 * the last started intent. Statics shared by player, service and activity are reset around each
 * test.
 */
package com.om.mahalaxmi.namo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The play screen, repeat and play all, background images, set as ringtone, background playback
 * and incoming calls; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 125000 ms, shown as 2:05; tests idle 200 ms past it so completion fires.
     */
    private static final int DURATION = 125000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Kept between calls, so a second start reaches the same service instance while it still runs.
     */
    private ServiceController<AudioPlayerService> service;
    /**
     * Incremented for each start, so every onStartCommand gets a distinct start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Also run before each test, so statics left by an earlier class don't leak in.
        resetStatics();
        // the host's part: every song the app plays is a 2:05 track
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** The player and the service's handle are static and would outlive the test. */
    @After
    public void resetStatics() {
        PlayFragment.mp = null;
        AudioPlayerService.audioPlayerService = null;
        // The service's song index is static too and must start at the first song.
        AudioPlayerService.currentSelectedAartiIndex = 0;
        MainActivity.mainActivity = null;
    }

    // ---- play a song ----

    @Test
    public void playSongFollowsClockSeeksPausesAndSteps() {
        launch();
        PlayFragment play = tapSong(0);
        assertEquals("Mahalaxmi Aarti", title());
        // A bundled song plays from an android.resource URI built from its raw id.
        assertEquals(raw(R.raw.aarti_mahalaxmi), source());
        assertTrue(PlayFragment.mp.isPlaying());

        // 3200 ms shows as 0:03 in whole seconds, and progress is 3 s of 125 s, 2.4%, truncated to
        // 2.
        idle(3200);
        assertEquals("0:03", play.aartiCurrentDurationLabel.getText().toString());
        assertEquals("2:05", play.aartiTotalDurationLabel.getText().toString());
        assertEquals(2, play.aartiProgressBar.getProgress());

        // Dragging to the middle gives progress 50; progressToTimer(50, 125000) is 62000 ms, shown
        // as 1:02 once the screen's update has run.
        drag(play.aartiProgressBar, 0.25f, 0.5f);
        idle(150);
        assertEquals("1:02", play.aartiCurrentDurationLabel.getText().toString());

        // Pause and Play swap visibility, so only one of the two buttons shows at a time.
        play.pause.performClick();
        assertFalse(PlayFragment.mp.isPlaying());
        assertEquals(View.VISIBLE, play.play.getVisibility());
        assertEquals(View.GONE, play.pause.getVisibility());
        play.play.performClick();
        assertTrue(PlayFragment.mp.isPlaying());
        assertEquals(View.VISIBLE, play.pause.getVisibility());

        // Previous is disabled on the first song and Next on the last; the default list has three
        // songs.
        assertFalse(play.previous.isEnabled());
        play.next.performClick();
        assertEquals("Ganesh Aarti", title());
        assertEquals(raw(R.raw.aarti_ganesh), source());
        assertTrue(play.previous.isEnabled() && play.next.isEnabled());
        play.next.performClick();
        assertEquals("Durga Aarti", title());
        assertFalse(play.next.isEnabled());
        play.previous.performClick();
        assertEquals("Ganesh Aarti", title());
        assertTrue(PlayFragment.mp.isPlaying());
    }

    // ---- repeat and play all ----

    @Test
    public void repeatCyclesAndPlayAllGoesOnAndWraps() {
        launch();
        // Starts on the last song, Durga.
        PlayFragment play = tapSong(2);
        AppPreferences prefs = new AppPreferences(main);
        String[] toasts = {"Repeat this aarti", "Repeat all", "Repeat off"};
        int[] icons = {R.drawable.ic_repeat_single, R.drawable.ic_repeat_all, R.drawable.ic_repeat_normal};
        // Each press moves one step, single (option 2), all (3), off (1), and announces it by
        // toast and icon.
        for (int i = 0; i < 3; i++) {
            play.repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(play.repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i == 2 ? 1 : i + 2, prefs.getRepeatOption());
        }

        // the cycle starts again at single, which replays the song on completion
        play.repeat.performClick();
        // The fourth press returned to single; on completion the app builds a new MediaPlayer for
        // the same song, so the instance differs while the source is still Durga.
        MediaPlayer first = PlayFragment.mp;
        idle(DURATION + 200);
        assertNotSame(first, PlayFragment.mp);
        assertTrue(PlayFragment.mp.isPlaying());
        assertEquals(raw(R.raw.aarti_durga), source());

        // play all (songs menu) starts at the first song and goes on to the next
        main.onBackPressed();
        TestScreens.idle();
        // Menu item 1 is Play all on the songs screen; it starts at the first song and sets the
        // play-all preference.
        shadowOf(main).clickMenuItem(1);
        TestScreens.idle();
        play = (PlayFragment) TestScreens.shown(main);
        assertEquals("Mahalaxmi Aarti", title());
        assertTrue(prefs.isPlayAll());
        // With play all on, completion moves to the next song.
        idle(DURATION + 200);
        assertEquals("Ganesh Aarti", title());
        assertEquals(raw(R.raw.aarti_ganesh), source());

        // with repeat on it wraps to the first after the last
        play.repeat.performClick();
        play.repeat.performClick();
        idle(DURATION + 200);
        assertEquals("Durga Aarti", title());
        // After the last song the list wraps to Mahalaxmi and keeps playing.
        idle(DURATION + 200);
        assertEquals("Mahalaxmi Aarti", title());
        assertEquals(raw(R.raw.aarti_mahalaxmi), source());
        assertTrue(PlayFragment.mp.isPlaying());
    }

    // ---- background images ----

    @Test
    public void playScreenShowsBundledElseSavedBackgroundsChangingEvery10s() throws Exception {
        launch();
        PlayFragment play = tapSong(0);
        // Backgrounds are compared by the colour of pixel (5,5); bundled image one shows first.
        assertEquals(corner(R.drawable.bg_image_one), shownCorner(play));
        TestScreens.screenshot(main, "play_screen");
        idle(10000);
        int changed = shownCorner(play);
        // After 10 s another bundled image shows; either of the other two is accepted.
        assertTrue(changed == corner(R.drawable.bg_image_two) || changed == corner(R.drawable.bg_image_three));

        // images chosen in the gallery take precedence over the bundled ones
        main.onBackPressed();
        TestScreens.idle();
        // A saved background here is a plain file in app storage found by its path; fileID 7 only
        // gives the row an id.
        File saved = new File(main.getFilesDir(), "saved.png");
        Bitmap green = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GalleryInfo info = new GalleryInfo();
        info.fileID = 7;
        info.filePath = saved.getPath();
        main.dbHelper.addBackgroundImage(info);
        play = tapSong(1);
        // The play screen reports how many saved images it uses, and a saved set replaces the
        // bundled ones.
        assertEquals("BG Images Count: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.GREEN, shownCorner(play));
        TestScreens.screenshot(main, "play_screen_saved_image");
    }

    // ---- set as ringtone ----

    @Test
    public void setAsRingtoneAsksStorageThenCopiesInsertsAndSetsDefault() throws Exception {
        // The copy is inserted into the media store, so a provider must answer "media".
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // With the write-settings op allowed, the app sets the default without sending the user to
        // system settings.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        launch();
        tapSong(1);
        pickSetAsRingtone();

        PermissionRequestPopup popup = (PermissionRequestPopup) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.storage_permission_request_text), popup.permissionRequestInfo.getText().toString());
        popup.permissionRequestProceedButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Masked as in DeviceMediaTest, since only the low 16 bits carry the code.
        assertEquals(112, request.requestCode & 0xffff);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The full code goes back unmasked, as the system returns it; 0 is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        // Copying and setting finish asynchronously, so the test waits for the success toast.
        TestScreens.waitFor(() -> "Ringtone set.".equals(ShadowToast.getTextOfLatestToast()));

        // The copy lands in the Mahalaxmi Aarti folder on external storage, named after the song
        // and equal byte for byte to the raw resource.
        File copy = new File(Environment.getExternalStorageDirectory(), "Mahalaxmi Aarti/Ganesh Aarti.mp3");
        try (InputStream in = main.getResources().openRawResource(R.raw.aarti_ganesh)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The default ringtone URI points at the inserted row, which is queried by its id.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = main.getContentResolver().query(ringtone, null, "_id=?",
                new String[] {ringtone.getLastPathSegment()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(copy.getAbsolutePath(), row.getString(row.getColumnIndexOrThrow("_data")));
            assertEquals("Ganesh Aarti", row.getString(row.getColumnIndexOrThrow("title")));
            assertEquals(main.getString(R.string.app_name), row.getString(row.getColumnIndexOrThrow("artist")));
            // The row is marked as a ringtone, titled with the song and credited to the app's
            // name.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("is_ringtone")));
        }
    }

    // ---- background playback ----

    @Test
    public void leavingPlayScreenPostsNotificationWhoseTapReopensAndCloseStops() throws Exception {
        launch();
        PlayFragment left = tapSong(1);
        main.onBackPressed();
        TestScreens.idle();
        // the screen left behind no longer follows the clock
        left.aartiCurrentDurationLabel.setText("");
        idle(1000);
        assertEquals("", left.aartiCurrentDurationLabel.getText().toString());
        // Leaving the play screen started the service; running it yields the foreground
        // notification.
        Notification notification = runStartedService();
        // The RemoteViews are inflated into real views, so their texts and icon can be read.
        View shown = notification.contentView.apply(main, null);
        assertEquals("Ganesh Aarti", text(shown, R.id.aartiTitleNotification));
        assertEquals("Aarti to Lord Ganesh, sung first", text(shown, R.id.aartiDescriptionNotification));
        ImageView icon = shown.findViewById(R.id.aartiIconNotification);
        assertEquals(R.drawable.ic_song_ganesh, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(PlayFragment.mp.isPlaying());

        // a tap while MainActivity is there reaches onNewIntent and brings back the play screen
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        TestScreens.idle();
        assertTrue(TestScreens.shown(main) instanceof PlayFragment);
        assertEquals("Ganesh Aarti", title());
        // Reopening the play screen from the tap leaves no service handle.
        assertNull(AudioPlayerService.audioPlayerService);

        // a tap when it was gone starts it again with the extras (onCreate)
        main.onBackPressed();
        TestScreens.idle();
        notification = runStartedService();
        // The old activity is destroyed and a new one is built from the notification's intent, so
        // its extras are read in onCreate.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        main = controller.get();
        TestScreens.idle();
        assertTrue(TestScreens.shown(main) instanceof PlayFragment);
        assertEquals("Ganesh Aarti", title());

        // the close button's broadcast reaches the manifest receiver: player and service stop
        controller.pause();
        notification = runStartedService();
        AudioPlayerService running = service.get();
        notification.contentView.apply(main, null).findViewById(R.id.closeNotification).performClick();
        TestScreens.idle();
        // Close releases the player to null, stops the service and clears its handle.
        assertNull(PlayFragment.mp);
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertNull(AudioPlayerService.audioPlayerService);

        // a later tap still reaches this instance, which a notification had started
        Fragment before = TestScreens.shown(main);
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        TestScreens.idle();
        // A fresh play screen replaces the one shown, and playback starts again.
        assertNotSame(before, TestScreens.shown(main));
        assertTrue(PlayFragment.mp.isPlaying());

        // the system restarts the sticky service without an intent after killing the process
        AudioPlayerService restarted = Robolectric.buildService(AudioPlayerService.class).create().get();
        // A null intent with START_FLAG_RETRY makes the service stop itself instead of playing.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void olderPlayScreenGoesOnFromTheSongChosenOnANewerOne() {
        launch();
        PlayFragment older = tapSong(0);
        // The notification tap is delivered while paused, and resume then shows a newer play
        // screen on top of the older one.
        controller.pause();
        controller.newIntent(shadowOf(runStartedService().contentIntent).getSavedIntent());
        controller.resume();
        TestScreens.idle();
        ((PlayFragment) TestScreens.shown(main)).next.performClick();
        // Both starts queued by this point are run, so each must exist.
        controller.pause();
        runStartedService();
        runStartedService();
        controller.resume();
        main.onBackPressed();
        TestScreens.idle();
        // Back returns to the same older fragment, which now shows Ganesh, the song chosen on the
        // newer screen.
        assertEquals(older, TestScreens.shown(main));
        assertEquals("Ganesh Aarti", title());
        // Its Next steps on from Ganesh, not from the song it first played.
        older.next.performClick();
        assertEquals("Durga Aarti", title());
    }

    // ---- incoming call ----

    @Test
    public void ringingPausesAndIdleResumesOnScreenAndThroughService() {
        launch();
        PlayFragment play = tapSong(0);
        // The broadcast reaches the app's call-state handling while the play screen is shown.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(PlayFragment.mp.isPlaying());
        assertEquals(View.VISIBLE, play.play.getVisibility());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(PlayFragment.mp.isPlaying());
        assertEquals(View.VISIBLE, play.pause.getVisibility());
        // a call that ends while the user has paused leaves playback paused
        play.pause.performClick();
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // The user paused before the call ended, so IDLE does not resume.
        assertFalse(PlayFragment.mp.isPlaying());
        play.play.performClick();

        main.onBackPressed();
        TestScreens.idle();
        // With the screen left and the service run, the same call states must still pause and
        // resume.
        runStartedService();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(PlayFragment.mp.isPlaying());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(PlayFragment.mp.isPlaying());
    }

    // ---- rules ----

    @Test
    public void timeLabelsPercentAndSeekConversions() {
        // Seconds are zero-padded and minutes are not: 9999 ms shows 0:09, and 3723000 ms (1 h 2
        // min 3 s) shows 1:2:03.
        assertEquals("0:00", Utilities.milliSecondsToTimer(0));
        assertEquals("0:09", Utilities.milliSecondsToTimer(9999));
        assertEquals("2:05", Utilities.milliSecondsToTimer(125000));
        assertEquals("1:2:03", Utilities.milliSecondsToTimer(3723000));

        // The percentage works on whole seconds: 1999 and 4000 ms become 1 s and 4 s, giving 25%;
        // 500 of 900 ms is 0 of 0 s and gives 0.
        assertEquals(25, Utilities.getProgressPercentage(1999, 4000));
        assertEquals(100, Utilities.getProgressPercentage(DURATION, DURATION));
        assertEquals(0, Utilities.getProgressPercentage(500, 900));

        // Also in whole seconds: 125500 ms is 125 s, and 50% of that is 62.5 s, truncated to 62 s,
        // or 62000 ms.
        assertEquals(62000, Utilities.progressToTimer(50, 125500));
        assertEquals(0, Utilities.progressToTimer(0, DURATION));
        assertEquals(DURATION, Utilities.progressToTimer(100, DURATION));
    }

    @Test
    public void savedSongPlaysItsFileEndsOnPlayWithoutRepeatAndNotifiesUnderItsPlaylist() {
        DBHelper db = new DBHelper(app);
        // A second playlist makes the app open on the playlists screen, where row 1 is chosen.
        long mine = db.insertPlaylistName("My songs");
        // 41 is the song's media id; its path is what the player is given.
        db.insertPlaylistInfo(mine, 41, "Evening song", "/sdcard/Music/evening.mp3");
        launch();
        ListView playlists = ((PlaylistFragment) TestScreens.shown(main)).playlistLV;
        playlists.performItemClick(playlists.getChildAt(1), 1, 1);
        TestScreens.idle();

        // a one-song list: the file path plays and both steps are disabled
        PlayFragment play = tapSong(0);
        assertEquals("Evening song", title());
        // A saved song plays from its path as a URI, not from a raw resource.
        assertEquals(Uri.parse("/sdcard/Music/evening.mp3"), source());
        assertFalse(play.previous.isEnabled());
        assertFalse(play.next.isEnabled());

        // repeat off: completion shows Play, and Play starts the song again
        idle(DURATION + 200);
        // With repeat off, completion stops and shows Play.
        assertEquals(View.VISIBLE, play.play.getVisibility());
        MediaPlayer done = PlayFragment.mp;
        play.play.performClick();
        // Play after completion makes a new MediaPlayer rather than restarting the finished one.
        assertNotSame(done, PlayFragment.mp);
        assertTrue(PlayFragment.mp.isPlaying());

        // its notification shows the playlist name as title, the song as description, the app icon
        main.onBackPressed();
        TestScreens.idle();
        View shown = runStartedService().contentView.apply(main, null);
        assertEquals("My songs", text(shown, R.id.aartiTitleNotification));
        assertEquals("Evening song", text(shown, R.id.aartiDescriptionNotification));
        ImageView icon = shown.findViewById(R.id.aartiIconNotification);
        // The notification uses the app icon for a saved song, where a bundled song shows its own
        // icon.
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ringtoneWithoutWriteSettingsGoesThroughSystemScreenAndReportsFailure() throws Exception {
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED makes the app find that it can't write system settings, so it asks the user
        // first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // the host's storage cannot take the app's folder: a plain file stands in its place
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Mahalaxmi Aarti").createNewFile());
        launch();
        tapSong(0);
        pickSetAsRingtone();

        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.change_system_settings_alert_message), shadowOf(settings).getMessage().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestScreens.idle();
        ShadowActivity.IntentForResult system = shadowOf(main).getNextStartedActivityForResult();
        // The system settings screen is opened for this package and for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());
        assertEquals("package:" + main.getPackageName(), system.intent.getDataString());

        // The switch is turned on before the result returns, so the failure that follows comes
        // from the blocked folder and not from settings.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(main).receiveResult(system.intent, Activity.RESULT_OK, null);
        TestScreens.waitFor(() -> "Could not set the ringtone.".equals(ShadowToast.getTextOfLatestToast()));
        // A failure leaves no default ringtone set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void serviceGoesOnWithRepeatSingleAndPlayAll() {
        launch();
        PlayFragment play = tapSong(1);
        // One press from off turns on repeat single.
        play.repeat.performClick();
        main.onBackPressed();
        TestScreens.idle();
        runStartedService();
        // The service replays the same song on completion with a new player.
        MediaPlayer first = PlayFragment.mp;
        idle(DURATION + 200);
        assertNotSame(first, PlayFragment.mp);
        assertTrue(PlayFragment.mp.isPlaying());
        assertEquals(raw(R.raw.aarti_ganesh), source());

        // play all with repeat on: the service goes to the next song, then wraps to the first
        shadowOf(main).clickMenuItem(1);
        TestScreens.idle();
        play = (PlayFragment) TestScreens.shown(main);
        play.repeat.performClick();
        play.repeat.performClick();
        // Next moves to Ganesh, so completion in the service goes to Durga and then wraps.
        play.next.performClick();
        main.onBackPressed();
        TestScreens.idle();
        runStartedService();
        idle(DURATION + 200);
        // Each song change starts the service again, and running that start refreshes the
        // notification's title.
        assertEquals(raw(R.raw.aarti_durga), source());
        assertEquals("Durga Aarti", text(runStartedService().contentView.apply(main, null), R.id.aartiTitleNotification));
        idle(DURATION + 200);
        assertEquals(raw(R.raw.aarti_mahalaxmi), source());
        assertEquals("Mahalaxmi Aarti", text(runStartedService().contentView.apply(main, null), R.id.aartiTitleNotification));
        assertTrue(PlayFragment.mp.isPlaying());
    }

    @Test
    public void serviceEndsPlayAllWithoutRepeatOnTheLastSong() {
        launch();
        // Play all begins at the first song; two Next presses reach Durga, the last.
        shadowOf(main).clickMenuItem(1);
        TestScreens.idle();
        PlayFragment play = (PlayFragment) TestScreens.shown(main);
        play.next.performClick();
        play.next.performClick();
        main.onBackPressed();
        TestScreens.idle();
        runStartedService();
        idle(DURATION + 200);
        assertEquals("Durga Aarti", text(runStartedService().contentView.apply(main, null), R.id.aartiTitleNotification));
        // Completion on the last song without repeat leaves index 2 and stops playing.
        assertEquals(2, AudioPlayerService.currentSelectedAartiIndex);
        assertFalse(PlayFragment.mp.isPlaying());
    }

    // ---- helpers ----

    private void launch() {
        // setup runs create, start and resume; idling then lets posted fragment transactions run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestScreens.idle();
    }

    private PlayFragment tapSong(int position) {
        ListView list = ((SongsListingFragment) TestScreens.shown(main)).aartiList;
        // The child at position is clicked with position as its id; children match positions only
        // while the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        TestScreens.idle();
        return (PlayFragment) TestScreens.shown(main);
    }

    private void pickSetAsRingtone() {
        // The ringtone item asks for confirmation before anything else.
        shadowOf(main).clickMenuItem(R.id.action_set_ringtone);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.set_ringtone_alert_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestScreens.idle();
    }

    /** The host's part: the system screen's switch for changing system settings. */
    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app op for this app's uid and package, which is the state
        // Settings.System.canWrite reads.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The host's part: runs the service the app started (Robolectric does not); returns its notification. */
    private Notification runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        // A new controller is built on the first call, or once the service's static handle no
        // longer points at the built instance; otherwise the intent goes to the existing one, as
        // the system delivers repeat starts to a live service.
        if (service == null || AudioPlayerService.audioPlayerService != service.get()) {
            service = Robolectric.buildService(AudioPlayerService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, ++startId);
        // The service must be in the foreground under notification id 124.
        assertEquals(124, shadowOf(service.get()).getLastForegroundNotificationId());
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** The host's part: the telephony broadcast of a call state. */
    private void phone(String state) {
        // Sent to every receiver registered for the call-state action; the main looper is then
        // idled so they run.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        TestScreens.idle();
    }

    private static void drag(SeekBar bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Events sit at mid-height, with x as a fraction of the bar's width, 50 ms apart.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due; player progress and
        // completion follow this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String title() {
        return main.toolbarTitle.getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Uri raw(int id) {
        // Same form the app uses for bundled songs; compared with the player's source.
        return Uri.parse("android.resource://" + main.getPackageName() + "/" + id);
    }

    private static Uri source() {
        return shadowOf(PlayFragment.mp).getSourceUri();
    }

    private int corner(int drawable) {
        // Pixel (5,5) of the decoded resource; shownCorner reads the same pixel from the image the
        // play screen shows.
        return BitmapFactory.decodeResource(main.getResources(), drawable).getPixel(5, 5);
    }

    private static int shownCorner(PlayFragment play) {
        Bitmap shown = ((BitmapDrawable) play.playScreenBGImage.getDrawable()).getBitmap();
        assertNotNull("no background image shown", shown);
        return shown.getPixel(5, 5);
    }
}
