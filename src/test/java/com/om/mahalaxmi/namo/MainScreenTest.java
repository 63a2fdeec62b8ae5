/*
 * Launches MainActivity on a fresh install and checks that the default playlist is saved once,
 * that three bundled backgrounds are loaded, and that with only that playlist its songs open
 * directly.
 */
package com.om.mahalaxmi.namo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen on first run. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void firstRunSavesDefaultPlaylistOnceAndOpensItsSongs() {
        MainActivity main = TestScreens.launchMain();
        assertEquals(1, main.dbHelper.getAllPlaylistName().size());
        assertEquals(3, MainActivity.bgImages.size());
        // Entries are drawable names.
        assertEquals("bg_image_one", MainActivity.bgImages.get(0));

        // with only the default playlist its songs open at once, titles from Info.json
        SongsListingFragment songs = (SongsListingFragment) TestScreens.shown(main);
        assertEquals("Aarti Sangrah", main.toolbarTitle.getText().toString());
        ListView list = songs.aartiList;
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ganesh Aarti", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.description).getVisibility());

        // a second start adds no row
        main.finish();
        // A second launch must find the saved flag in AppPreferences and add no further playlist
        // row.
        MainActivity again = TestScreens.launchMain();
        assertEquals(1, again.dbHelper.getAllPlaylistName().size());
        assertTrue(new AppPreferences(again).isDefaultPlaylistSaved());
    }
}
