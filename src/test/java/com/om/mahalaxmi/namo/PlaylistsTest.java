/*
 * Drives the playlists screen of MainActivity under Robolectric: each test seeds playlist names
 * straight into DBHelper before launch, then acts through the toolbar menu, list rows and dialogs
 * as a user would and checks both the screen and the database. The static helpers end or begin
 * with TestScreens.idle(), so queued looper work such as layout, fragment changes and dialog
 * showing has run before the next lookup or assertion. The tests expect a default playlist "Aarti
 * Sangrah" listed alongside the seeded ones, names sorted alphabetically, and that default kept
 * whenever deletion is asked for.
 */
package com.om.mahalaxmi.namo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The playlists screen, adding and deleting playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the launched activity, so playlists inserted here before
     * launch appear in the screen's list.
     */
    private final DBHelper db = new DBHelper(app);

    @Before
    public void noPhonePopup() {
        // Held before every test, so the app finds the phone-state permission already granted when
        // it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    // --- helpers shared by these tests ---

    /** Picks an item the toolbar's options menu shows, as a user would. */
    static void pick(MainActivity main, int id) {
        // Idling first lets menu changes from the previous action take effect before the item is
        // looked up.
        TestScreens.idle();
        MenuItem item = main.toolbar.getMenu().findItem(id);
        // Fails the test when the item is absent or hidden, so tests act only on actions a user
        // could see.
        assertTrue("menu item shown", item != null && item.isVisible());
        main.toolbar.getMenu().performIdentifierAction(id, 0);
        TestScreens.idle();
    }

    static List<String> menu(MainActivity main) {
        // Only visible items are collected, in menu order; after all but the default playlist are
        // deleted, this yields just "Add playlist".
        TestScreens.idle();
        Menu m = main.toolbar.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).isVisible()) {
                titles.add(m.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** The row view on screen at that position (the list is laid out when the looper idles). */
    static View row(ListView list, int position) {
        TestScreens.idle();
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible one; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(ListView list, int position) {
        // Passes the on-screen row view and its position to the list's click listener, as a real
        // tap would.
        list.performItemClick(row(list, position), position, 0);
        TestScreens.idle();
    }

    /** The texts of the view with that id in every row on screen. */
    static AlertDialog latestDialog() {
        // Returns the most recently shown AlertDialog, which is still an older one when the last
        // action opened none; the empty-selection test relies on that.
        TestScreens.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills the name field and presses Add; per these tests the dialog closes on success and stays
     * open, with a toast, on an empty or duplicate name.
     */
    static void type(AlertDialog dialog, String playlistName) {
        ((TextView) dialog.findViewById(R.id.playlistEditText)).setText(playlistName);
        dialog.findViewById(R.id.addPlaylistButton).performClick();
        TestScreens.idle();
    }

    static String title(MainActivity main) {
        // Reads the activity's own toolbarTitle view, which changes as playlists are opened and
        // collapsed.
        return main.toolbarTitle.getText().toString();
    }

    // --- tests ---

    @Test
    public void playlistsListedByNameOpenTheirSongsAndCollapseGoesBack() throws Exception {
        db.insertPlaylistName("Morning");
        db.insertPlaylistName("Evening");
        db.insertPlaylistName("Aarti Kakad");
        RuntimeEnvironment.setQualifiers("xhdpi");
        MainActivity main = TestScreens.launchMain();
        PlaylistFragment playlists = (PlaylistFragment) TestScreens.shown(main);
        assertEquals("Mahalaxmi Aarti", title(main));
        // The default playlist is listed with the seeded ones; "Aarti Kakad" sorts before "Aarti
        // Sangrah" because K comes before S.
        assertEquals(Arrays.asList("Aarti Kakad", "Aarti Sangrah", "Evening", "Morning"),
                TestScreens.texts(playlists.playlistLV, R.id.playlistItem));
        // 18dp on this two-pixels-per-dp screen
        assertEquals(36f, ((TextView) row(playlists.playlistLV, 0).findViewById(R.id.playlistItem)).getTextSize(), 0.01f);
        TestScreens.screenshot(main, "playlists");

        // Position 3 in the sorted list is "Morning", so its songs open with that name as the
        // title.
        tap(playlists.playlistLV, 3);
        assertTrue(TestScreens.shown(main) instanceof SongsListingFragment);
        assertEquals("Morning", title(main));
        assertEquals(View.VISIBLE, main.listCollapse.getVisibility());

        main.listCollapse.performClick();
        TestScreens.idle();
        assertEquals(playlists, TestScreens.shown(main));
        assertEquals("Mahalaxmi Aarti", title(main));
        assertEquals(View.GONE, main.listCollapse.getVisibility());
        // After collapsing, the row of the playlist just opened keeps the selected-item colour.
        int highlight = app.getColor(R.color.selectedListItemBG);
        assertEquals(highlight, ((ColorDrawable) row(playlists.playlistLV, 3).getBackground()).getColor());

        tap(playlists.playlistLV, 1);
        // No idle is needed here because row() idles before reading the view.
        main.listCollapse.performClick();
        assertEquals(highlight, ((ColorDrawable) row(playlists.playlistLV, 1).getBackground()).getColor());
        // Opening position 1 moved the highlight, so only the last opened row is coloured.
        assertFalse(highlight == ((ColorDrawable) row(playlists.playlistLV, 0).getBackground()).getColor());
    }

    @Test
    public void addPlaylistListsNamesSavesNewOneAndOpensItsEmptySongs() throws Exception {
        db.insertPlaylistName("Evening");
        MainActivity main = TestScreens.launchMain();
        PlaylistFragment playlists = (PlaylistFragment) TestScreens.shown(main);
        pick(main, R.id.action_add);
        AlertDialog dialog = latestDialog();
        // The add dialog lists existing names, the default included, and hides its "no recent
        // playlist" label because the list is not empty.
        assertEquals(Arrays.asList("Aarti Sangrah", "Evening"),
                TestScreens.texts((ListView) dialog.findViewById(R.id.recentPlaylist), R.id.playlistItem));
        assertEquals(View.GONE, dialog.findViewById(R.id.noRecentPlaylistLabel).getVisibility());
        TestScreens.screenshot(dialog.getWindow().getDecorView(), "add_playlist");

        type(dialog, "Night");
        assertFalse(dialog.isShowing());
        // "Night" sorts after "Evening", and saving it also opens its songs screen, where the
        // empty-playlist message shows.
        assertEquals(Arrays.asList("Aarti Sangrah", "Evening", "Night"), TestScreens.texts(playlists.playlistLV, R.id.playlistItem));
        SongsListingFragment songs = (SongsListingFragment) TestScreens.shown(main);
        assertEquals("Night", title(main));
        assertEquals(View.VISIBLE, songs.emptyPlaylistMessage.getVisibility());
    }

    @Test
    public void deletePlaylistsTickedOrAllButTheDefaultAndRebuildMenu() {
        db.insertPlaylistName("Morning");
        db.insertPlaylistName("Evening");
        MainActivity main = TestScreens.launchMain();
        PlaylistFragment playlists = (PlaylistFragment) TestScreens.shown(main);
        ListView list = playlists.playlistLV;
        pick(main, R.id.action_delete);
        assertEquals(View.VISIBLE, playlists.deletePlaylistLayout.getVisibility());
        // Delete mode gives the default playlist at position 0 no checkbox, so it cannot be
        // ticked.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.playlistCheckbox).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.playlistCheckbox).getVisibility());

        row(list, 1).findViewById(R.id.playlistCheckbox).performClick(); // Evening
        playlists.deletePlaylist.performClick();
        // Cancelling the confirmation deletes nothing: three playlists remain, the default plus
        // the two seeded.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(3, db.getAllPlaylistName().size());
        playlists.deletePlaylist.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestScreens.idle();
        assertEquals(View.GONE, playlists.deletePlaylistLayout.getVisibility());
        assertEquals(Arrays.asList("Aarti Sangrah", "Morning"), TestScreens.texts(list, R.id.playlistItem));
        // One deletable playlist is left, so the delete action stays in the menu.
        assertTrue(menu(main).contains("Delete playlist"));

        // select all: the default playlist stays, and Delete leaves the menu
        pick(main, R.id.action_delete);
        // Ticks every row that has a checkbox, which leaves out the default playlist.
        playlists.selectAllPlaylistCheckbox.performClick();
        playlists.deletePlaylist.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Aarti Sangrah"), TestScreens.texts(list, R.id.playlistItem));
        assertEquals(Arrays.asList("Add playlist"), menu(main));
    }

    // --- branches ---

    @Test
    public void emptyOrDuplicateNameAndEmptyDeleteSelectionGiveToastsAndKeepDialogs() {
        db.insertPlaylistName("Evening");
        MainActivity main = TestScreens.launchMain();
        PlaylistFragment playlists = (PlaylistFragment) TestScreens.shown(main);
        pick(main, R.id.action_add);
        AlertDialog dialog = latestDialog();
        type(dialog, "");
        // An empty name is refused with a toast before any duplicate check.
        assertEquals(app.getString(R.string.empty_playlist_name_error_message), ShadowToast.getTextOfLatestToast());
        type(dialog, "Evening");
        assertEquals(app.getString(R.string.duplicate_playlist_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancelPlaylistButton).performClick();
        assertFalse(dialog.isShowing());
        // Neither refused name was stored: only the default and "Evening" exist.
        assertEquals(2, db.getAllPlaylistName().size());

        pick(main, R.id.action_delete);
        playlists.deletePlaylist.performClick();
        // With nothing ticked, Delete shows a toast instead of a confirmation dialog.
        assertEquals(app.getString(R.string.empty_delete_list_message), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the add dialog, which shows that no confirmation was opened.
        assertEquals(dialog, latestDialog());
    }

    @Test
    public void dbMarksDefaultPlaylistWithIdMinusOneKeepsItAndSortsByName() {
        // insertPlaylistName returns the new row's id, which is compared below with the listed
        // ids.
        long zeta = db.insertPlaylistName("Zeta");
        db.insertPlaylistName("Aarti Sangrah");
        long alpha = db.insertPlaylistName("Alpha");
        List<PlaylistInfo> all = db.getAllPlaylistName();
        assertEquals("Aarti Sangrah Alpha Zeta", all.get(0).playListName + " " + all.get(1).playListName + " " + all.get(2).playListName);
        // The first three entries are the default with id -1, then Alpha and Zeta, so inserting
        // the default's name again added no second row between them.
        assertEquals(Arrays.asList(-1L, alpha, zeta), Arrays.asList(all.get(0).id, all.get(1).id, all.get(2).id));
        // Deleting id -1 affects zero rows, so the default playlist survives.
        assertEquals(0, db.deletePlaylist(-1));
    }
}
