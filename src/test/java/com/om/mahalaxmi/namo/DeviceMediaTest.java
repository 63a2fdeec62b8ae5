/*
 * Drives MainActivity under Robolectric through two flows that read the device's media store:
 * adding audio to a saved playlist behind the storage-permission popup, and choosing background
 * images in the gallery. Each test writes real files to external storage and inserts matching rows
 * through the content resolver, which the TestMediaProvider registered in setUp answers. It then
 * checks what the app lists, ticks and saves through DBHelper. The helpers below click menu items,
 * answer the popup and the system request, and read back list rows, grid cells and saved rows.
 */
package com.om.mahalaxmi.namo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Adding device songs to a playlist and choosing background images. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMediaTest {
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Menu item IDs, passed to clickMenuItem and looked up with findItem on the toolbar menu.
     */
    private static final int PLAY_ALL = 1, ADD_SONGS = 3, ADD_BG_IMAGES = 6, DELETE_SONGS = 100;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered under the "media" authority, so every resolver insert and query on the
     * media-store URIs reaches it; its cursors list is what assertAllCursorsClosed inspects.
     */
    private TestMediaProvider media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // Granting the phone permission keeps the phone popup that MainActivity otherwise shows at
        // launch out of the way, so the latest dialog each test reads is its own.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void addSongsAsksForStorageThenSavesTickedAudioToPlaylist() throws Exception {
        // Inserted as Zeta, Alpha, Beta; the picker lists them in that order with the extension
        // dropped, while the playlist below shows Alpha before Zeta although Zeta was ticked
        // first.
        addMedia(AUDIO, "Zeta.mp3", 0);
        addMedia(AUDIO, "Alpha.mp3", 0);
        addMedia(AUDIO, "Beta.mp3", 0);
        MainActivity main = openSavedPlaylist();
        // An empty playlist offers no Play all item; it appears once songs are added.
        assertNull(main.toolbar.getMenu().findItem(PLAY_ALL));

        MultiSelectAudioFilesFragment picker = askStorageAndAnswer(main, ADD_SONGS, true);
        // The loading dialog is up while the picker queries the media store, and must be gone once
        // the list has an adapter.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getText(R.string.mutli_select_loading_message), shadowOf(progress).getMessage());
        TestScreens.waitFor(() -> picker.audioFilesList.getAdapter() != null);
        assertFalse(progress.isShowing());
        assertEquals(List.of("Zeta", "Alpha", "Beta"), TestScreens.texts(picker.audioFilesList, R.id.audioFileName));
        // Checked after loading, so a query the picker leaves open fails here.
        assertAllCursorsClosed();

        // Rows 0 and 1 are Zeta and Alpha; Beta stays unticked and must not reach the playlist.
        tick(picker, 0);
        tick(picker, 1);
        picker.selectButton.performClick();
        TestScreens.idle();
        SongsListingFragment songs = (SongsListingFragment) TestScreens.shown(main);
        assertEquals(List.of("Alpha", "Zeta"), TestScreens.texts(songs.aartiList, R.id.titleForOtherPlatlist));
        // The songs screen keeps the playlist's name as its title and gains Play all and Delete
        // items once the list is not empty.
        assertEquals("Morning", main.toolbarTitle.getText().toString());
        assertNotNull(main.toolbar.getMenu().findItem(PLAY_ALL));
        assertNotNull(main.toolbar.getMenu().findItem(DELETE_SONGS));
    }

    @Test
    public void addSongsRefusedShowsToastAndGrantedListsOnlyAudioNotInPlaylist() throws Exception {
        // The new row's URI ends in its id; storing that id as the song's file id lets the picker
        // leave this song out.
        int present = Integer.parseInt(addMedia(AUDIO, "Om.mp3", 0).getLastPathSegment());
        addMedia(AUDIO, "Shiva.mp3", 0);
        long id = new DBHelper(app).insertPlaylistName("Morning");
        new DBHelper(app).insertPlaylistInfo(id, present, "Om", Environment.getExternalStorageDirectory() + "/Om.mp3");
        MainActivity main = openSavedPlaylist();

        // A refusal keeps the songs screen, so the helper returns null, and a toast says why.
        assertNull(askStorageAndAnswer(main, ADD_SONGS, false));
        assertEquals(app.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());

        // The popup shows again on the second ask, so a refusal of storage is not remembered.
        MultiSelectAudioFilesFragment picker = askStorageAndAnswer(main, ADD_SONGS, true);
        TestScreens.waitFor(() -> picker.audioFilesList.getAdapter() != null);
        // Only Shiva is offered, because Om's media id is already in Morning.
        assertEquals(List.of("Shiva"), TestScreens.texts(picker.audioFilesList, R.id.audioFileName));

        // access revoked later in the system settings: the popup asks again
        main.onBackPressed();
        TestScreens.idle();
        // Revoking after a grant must bring the popup back on the next add, rather than opening
        // the picker directly.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNotNull(askStorageAndAnswer(main, ADD_SONGS, true));
    }

    @Test
    public void galleryShowsDeviceImagesSavedOnesCheckedAndSelectReplacesTheSet() throws Exception {
        // With storage already granted, the gallery menu item opens the gallery without the popup.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri red = addMedia(IMAGES, "red.png", Color.RED);
        // Blue is saved as a background beforehand, so it must open ticked.
        saveBackground(addMedia(IMAGES, "blue.png", Color.BLUE));
        addMedia(IMAGES, "green.png", Color.GREEN);
        MainActivity main = TestScreens.launchMain();

        CustomGalleryFragment gallery = openGallery(main);
        assertEquals("Select images", main.toolbarTitle.getText().toString());
        // Cells fill in as their pictures load; waiting until all three colours show, in insertion
        // order, keeps the checks off unloaded cells.
        TestScreens.waitFor(() -> imageColors(gallery.gridGallery).equals(List.of(Color.RED, Color.BLUE, Color.GREEN)));
        assertEquals(List.of(false, true, false), checks(gallery.gridGallery));
        assertAllCursorsClosed();
        TestScreens.screenshot(main, "gallery-grid");

        // Taps toggle: red goes from unticked to ticked, and blue, which was saved, goes to
        // unticked.
        tap(gallery.gridGallery, 0);
        tap(gallery.gridGallery, 1);
        assertEquals(List.of(true, false, false), checks(gallery.gridGallery));
        gallery.gallerySelectBtn.performClick();
        TestScreens.waitFor(() -> TestScreens.shown(main) instanceof SongsListingFragment);
        // Select replaces the saved set with just the ticked images, compared by media id.
        assertEquals(List.of(red.getLastPathSegment()), savedBackgroundIds());
        // After Select the app returns to the songs screen, titled Aarti Sangrah because that is
        // the only playlist.
        assertEquals("Aarti Sangrah", main.toolbarTitle.getText().toString());
    }

    @Test
    public void galleryOfEmptyDeviceShowsErrorAndSelectWithNoneTickedClearsTheSet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = TestScreens.launchMain();
        CustomGalleryFragment empty = openGallery(main);
        // With no image rows the gallery shows its error text and hides the grid.
        assertEquals(View.VISIBLE, empty.customGalleryError.getVisibility());
        assertEquals("No images found.", empty.customGalleryError.getText().toString());
        assertEquals(View.GONE, empty.gridGallery.getVisibility());
        main.onBackPressed();
        TestScreens.idle();

        // The saved image is the only one on the device, so it opens ticked and the tap below
        // unticks it.
        saveBackground(addMedia(IMAGES, "saved.png", Color.YELLOW));
        CustomGalleryFragment gallery = openGallery(main);
        tap(gallery.gridGallery, 0);
        assertEquals(List.of(false), checks(gallery.gridGallery));
        gallery.gallerySelectBtn.performClick();
        TestScreens.waitFor(() -> TestScreens.shown(main) instanceof SongsListingFragment);
        // Select with nothing ticked empties the saved set rather than leaving it unchanged.
        assertEquals(List.of(), savedBackgroundIds());
    }

    /** Opens the saved playlist "Morning" (made here unless present) from the playlists screen. */
    private MainActivity openSavedPlaylist() {
        // With more than one playlist the app opens on the playlists screen instead of a
        // playlist's songs, so Morning is made before launch; the existence check keeps a second
        // call from adding a duplicate.
        DBHelper db = new DBHelper(app);
        if (!db.isPlaylistAlreadyExist("Morning")) {
            db.insertPlaylistName("Morning");
        }
        MainActivity main = TestScreens.launchMain();
        ListView playlists = ((PlaylistFragment) TestScreens.shown(main)).playlistLV;
        // Position 1 is taken as Morning; the row view is built from the adapter and clicked
        // through the list, so its item-click listener runs.
        playlists.performItemClick(playlists.getAdapter().getView(1, null, playlists), 1, 0);
        TestScreens.idle();
        return main;
    }

    /**
     * Picks the menu item on the songs screen, presses Proceed on the storage popup and answers
     * the system's request; returns the screen opened, if any.
     */
    private static <T> T askStorageAndAnswer(MainActivity main, int menuId, boolean grant) {
        // The shadow passes the click to the activity's menu-selection handler, as a tap on the
        // item would.
        shadowOf(main).clickMenuItem(menuId);
        TestScreens.idle();
        PermissionRequestPopup popup = (PermissionRequestPopup) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(main.getText(R.string.storage_permission_request_text), popup.permissionRequestInfo.getText());
        popup.permissionRequestProceedButton.performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        // Only the low 16 bits are compared, because a support-library fragment packs its own
        // index into the high bits and the code stays in the low ones.
        assertEquals(112, code & 0xffff);
        // The shadow's permission state is set before the answer arrives, so the app's own
        // permission check agrees with the result it receives.
        if (grant) {
            shadowOf(main.getApplication()).grantPermissions(asked);
        } else {
            shadowOf(main.getApplication()).denyPermissions(asked);
        }
        // the system's answer comes back through the activity's result path, as on a device
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric records the permission request as an activity started for result; a result
        // for that intent, carrying the names and grant results as extras, makes the activity
        // dispatch onRequestPermissionsResult as the platform does.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        TestScreens.idle();
        Object shown = TestScreens.shown(main);
        // If the songs screen is still shown, nothing opened and null is returned; otherwise the
        // unchecked cast yields what the caller asked for, so a wrong screen fails at the caller's
        // assignment.
        return shown instanceof SongsListingFragment ? null : (T) shown;
    }

    private void assertAllCursorsClosed() {
        // Without this, an empty list would pass when no query ran at all.
        assertFalse(media.cursors.isEmpty());
        for (Cursor cursor : media.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    private static void tick(MultiSelectAudioFilesFragment picker, int position) {
        // getChildAt counts laid-out rows, so position equals the adapter position only while the
        // list is not scrolled; the tick goes through the row's ViewHolder checkbox, as a user's
        // tap would.
        View row = picker.audioFilesList.getChildAt(position);
        ((MultiSelectAudioFilesFragment.ViewHolder) row.getTag()).checkbox.performClick();
    }

    private static CustomGalleryFragment openGallery(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(ADD_BG_IMAGES);
        TestScreens.idle();
        CustomGalleryFragment gallery = (CustomGalleryFragment) TestScreens.shown(main);
        TestScreens.waitFor(() -> gallery.customGalleryLoadingLayout.getVisibility() == View.GONE);
        return gallery;
    }

    private static void tap(GridView grid, int position) {
        // The cell at the same index is passed with its position, so the grid's item-click
        // listener toggles that image.
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    private static List<Boolean> checks(GridView grid) {
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The tick is read from the checkbox view's selected state, not a checked state.
            checks.add(grid.getChildAt(i).findViewById(R.id.galleryImageCheckbox).isSelected());
        }
        return checks;
    }

    /** The colour each cell shows once its picture is loaded (0 while not). */
    private static List<Integer> imageColors(GridView grid) {
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Drawable image = ((ImageView) grid.getChildAt(i).findViewById(R.id.galleryImage)).getDrawable();
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            // A bitmap 90 pixels wide, the size addMedia draws, counts as loaded; pixel (1,1) is
            // then its fill, for example Color.RED for red.png.
            colors.add(bitmap.getWidth() == 90 ? bitmap.getPixel(1, 1) : 0);
        }
        return colors;
    }

    private void saveBackground(Uri image) {
        GalleryInfo saved = new GalleryInfo();
        // Only the media-store id is set; no path is saved.
        saved.fileID = Integer.parseInt(image.getLastPathSegment());
        new DBHelper(app).addBackgroundImage(saved);
    }

    private List<String> savedBackgroundIds() {
        List<String> ids = new ArrayList<>();
        for (GalleryInfo image : new DBHelper(app).getBackgroundImages()) {
            // Ids become strings so they compare equal to a URI's last path segment.
            ids.add(String.valueOf(image.fileID));
        }
        return ids;
    }

    /** A real file on the device's storage and its media-store row; color 0 makes audio bytes. */
    private Uri addMedia(Uri table, String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates the storage directory if none exists yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Colour 0 can't make an image, so Color.TRANSPARENT would write audio bytes.
            if (color == 0) {
                out.write(new byte[256]);
            } else {
                Bitmap bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The row carries only the file path; the returned URI ends in the new row's id, which
        // callers use as the file id.
        return app.getContentResolver().insert(table, values);
    }
}
