package com.om.mahalaxmi.namo;

import static com.om.mahalaxmi.namo.PlaylistsTest.latestDialog;
import static com.om.mahalaxmi.namo.PlaylistsTest.menu;
import static com.om.mahalaxmi.namo.PlaylistsTest.pick;
import static com.om.mahalaxmi.namo.PlaylistsTest.row;
import static com.om.mahalaxmi.namo.PlaylistsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

/** The songs list, its menu and what it starts. */
@RunWith(RobolectricTestRunner.class)
public class SongsListTest {
    private static final List<String> SAVED_MENU = Arrays.asList("Add background images", "Create new playlist",
            "Add songs to playlist", "Rate this app", "About");
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBHelper db = new DBHelper(app);

    @Before
    public void noPhonePopup() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopPlayer() {
        PlayFragment.mp = null;
    }

    private static SongsListingFragment songs(MainActivity main) {
        return (SongsListingFragment) TestScreens.shown(main);
    }

    private static void back(MainActivity main) {
        main.listCollapse.performClick();
        TestScreens.idle();
    }

    @Test
    public void songsListMenuFollowsPlaylistAndSavedSongsComeSortedByName() {
        long morning = db.insertPlaylistName("Morning");
        db.insertPlaylistName("Evening");
        db.insertPlaylistInfo(morning, 7, "Bhajan", "/m/b.mp3");
        db.insertPlaylistInfo(morning, 8, "Aarti", "/m/a.mp3");
        MainActivity main = TestScreens.launchMain();
        ListView playlists = ((PlaylistFragment) TestScreens.shown(main)).playlistLV;

        tap(playlists, 0);
        assertEquals(Arrays.asList("Play all", "Add background images", "Create new playlist", "Rate this app", "About"),
                menu(main));
        back(main);
        tap(playlists, 2);
        assertEquals(Arrays.asList("Aarti", "Bhajan"), TestScreens.texts(songs(main).aartiList, R.id.titleForOtherPlatlist));
        assertEquals(Arrays.asList("Play all", "Delete songs", "Add background images", "Create new playlist",
                "Add songs to playlist", "Rate this app", "About"), menu(main));
        back(main);
        tap(playlists, 1);
        assertEquals(View.VISIBLE, songs(main).emptyPlaylistMessage.getVisibility());
        assertEquals(View.GONE, songs(main).aartiList.getVisibility());
        assertEquals(SAVED_MENU, menu(main));
    }

    @Test
    public void deleteAllSongsEmptiesListAndMenu() {
        long morning = db.insertPlaylistName("Morning");
        db.insertPlaylistInfo(morning, 7, "Bhajan", "/m/b.mp3");
        db.insertPlaylistInfo(morning, 8, "Aarti", "/m/a.mp3");
        long puja = db.insertPlaylistName("Puja");
        db.insertPlaylistInfo(puja, 8, "Aarti", "/m/a.mp3");
        MainActivity main = TestScreens.launchMain();
        tap(((PlaylistFragment) TestScreens.shown(main)).playlistLV, 1);
        SongsListingFragment songs = songs(main);
        pick(main, songs.DELETE_SONGS_MENU_ID);
        assertEquals(View.VISIBLE, songs.deleteSongsLayout.getVisibility());
        assertEquals(View.VISIBLE, row(songs.aartiList, 1).findViewById(R.id.songsCheckbox).getVisibility());

        songs.selectAllSongsCheckbox.performClick();
        songs.deleteSong.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestScreens.idle();
        assertEquals(0, db.getPlaylistFileInfo(morning, "Morning").size());
        assertEquals(1, db.getPlaylistFileInfo(puja, "Puja").size());
        assertEquals(View.GONE, songs.deleteSongsLayout.getVisibility());
        assertEquals(View.GONE, songs.aartiList.getVisibility());
        assertEquals(View.VISIBLE, songs.emptyPlaylistMessage.getVisibility());
        assertEquals(SAVED_MENU, menu(main));
    }

    @Test
    public void deletingASongBeforeThePlayingOnePlaysTheSongTappedAfter() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        long morning = db.insertPlaylistName("Morning");
        db.insertPlaylistInfo(morning, 7, "Aarti", "/m/a.mp3");
        db.insertPlaylistInfo(morning, 8, "Bhajan", "/m/b.mp3");
        db.insertPlaylistInfo(morning, 9, "Chalisa", "/m/c.mp3");
        MainActivity main = TestScreens.launchMain();
        tap(((PlaylistFragment) TestScreens.shown(main)).playlistLV, 1);
        SongsListingFragment songs = songs(main);
        tap(songs.aartiList, 1);
        main.onBackPressed();
        TestScreens.idle();

        pick(main, songs.DELETE_SONGS_MENU_ID);
        row(songs.aartiList, 0).findViewById(R.id.songsCheckbox).performClick();
        songs.deleteSong.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestScreens.idle();
        tap(songs.aartiList, 1);
        assertEquals("Chalisa", PlaylistsTest.title(main));
        assertEquals(Uri.parse("/m/c.mp3"), shadowOf(PlayFragment.mp).getSourceUri());
    }

    @Test
    public void newPlaylistFromSongsListIsShownAndListedOnBack() {
        MainActivity main = TestScreens.launchMain();
        SongsListingFragment songs = songs(main);
        pick(main, songs.CREATE_NEW_PLAYLIST_MENU_ID);
        PlaylistsTest.type(latestDialog(), "Night");
        assertEquals("Night", PlaylistsTest.title(main));
        assertEquals(View.VISIBLE, songs.emptyPlaylistMessage.getVisibility());
        assertEquals(SAVED_MENU, menu(main));

        main.onBackPressed();
        TestScreens.idle();
        PlaylistFragment playlists = (PlaylistFragment) TestScreens.shown(main);
        assertEquals(Arrays.asList("Aarti Sangrah", "Night"), TestScreens.texts(playlists.playlistLV, R.id.playlistItem));
    }

    @Test
    public void rateUsMoreAppsAndShareStartStoreWebAndChooserIntents() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity main = TestScreens.launchMain();
        SongsListingFragment songs = songs(main);
        pick(main, songs.RATE_US_MENU_ID);
        assertEquals("market://details?id=com.om.mahalaxmi.namo", shadowOf(main).getNextStartedActivity().getDataString());

        tap(songs.aartiList, 0);
        PlayFragment play = (PlayFragment) TestScreens.shown(main);
        play.share.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.om.mahalaxmi.namo&hl=en"));
        pick(main, R.id.action_more_apps);
        assertEquals("market://search?q=Mahalaxmi Apps", shadowOf(main).getNextStartedActivity().getDataString());

        // no store app, only a browser answers
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("web.browser", "web.browser.Browser");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        pick(main, R.id.action_more_apps);
        assertEquals("https://play.google.com/store/search?q=Mahalaxmi Apps",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutUsShowsVersionsAndYearAndOkCloses() {
        MainActivity main = TestScreens.launchMain();
        pick(main, songs(main).ABOUT_US_MENU_ID);
        AlertDialog about = latestDialog();
        assertEquals("Version 1", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        assertEquals("Copyright © " + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) about.findViewById(R.id.copyrightText)).getText().toString());
        assertEquals("Build 1.0/1", ((TextView) about.findViewById(R.id.buildVersionText)).getText().toString());
        about.findViewById(R.id.okText).performClick();
        assertFalse(about.isShowing());
    }
}
