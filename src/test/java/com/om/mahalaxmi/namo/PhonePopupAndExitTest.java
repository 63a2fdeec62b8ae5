/*
 * Checks MainActivity's phone-permission popup and its back and exit handling under Robolectric.
 * The popup shows at launch until it is answered. Both the Proceed path through the system request
 * and the No button stop it appearing on later launches, which assertNoPopupOnNextStart detects
 * because the latest dialog stays the same object. The exit path runs under a SecurityManager that
 * turns System.exit into a recorded status, so the test JVM survives.
 */
package com.om.mahalaxmi.namo;

import static com.om.mahalaxmi.namo.PlaylistsTest.latestDialog;
import static com.om.mahalaxmi.namo.PlaylistsTest.tap;
import static com.om.mahalaxmi.namo.PlaylistsTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone-permission popup, and back and exit. */
@RunWith(RobolectricTestRunner.class)
public class PhonePopupAndExitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopPlayer() {
        // The player and the service's handle are static and would carry into the next test.
        PlayFragment.mp = null;
        AudioPlayerService.audioPlayerService = null;
    }

    /** Refuses System.exit so the test JVM lives on; records the status asked for. */
    private static final class NoExit extends SecurityManager {
        Integer status;

        /**
         * Allowing every other check means installing this manager blocks nothing but exit,
         * including the later setSecurityManager(null).
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Records the status, then throws so the JVM does not stop.
            this.status = status;
            throw new SecurityException("exit refused");
        }
    }

    private static Dialog shownPopup() {
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof PermissionRequestPopup && popup.isShowing());
        return popup;
    }

    private static void assertNoPopupOnNextStart(Dialog last) {
        TestScreens.launchMain();
        // A new launch that shows no popup leaves the previous dialog as the latest one.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void phonePopupProceedAsksTheSystemAndTheAnswerIsRemembered() {
        MainActivity main = TestScreens.launchMain();
        Dialog popup = shownPopup();
        assertEquals(app.getString(R.string.phone_permission_request_text),
                ((TextView) popup.findViewById(R.id.permissionRequestInfo)).getText().toString());
        popup.findViewById(R.id.permissionRequestProceedButton).performClick();
        assertFalse(popup.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The phone request is compared whole against 111, while the storage request in the other
        // tests is masked.
        assertEquals(111, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The answer is delivered straight to the activity; a denial still counts as answered.
        main.onRequestPermissionsResult(111, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNoPopupOnNextStart(popup);
    }

    @Test
    public void phonePopupNoIsRemembered() {
        MainActivity main = TestScreens.launchMain();
        Dialog popup = shownPopup();
        popup.findViewById(R.id.permissionRequestNoButton).performClick();
        assertFalse(popup.isShowing());
        // No makes no system request at all.
        assertEquals(null, shadowOf(main).getLastRequestedPermission());
        assertNoPopupOnNextStart(popup);
    }

    @Test
    public void backReturnsScreenByScreenAndExitAsksThenStopsPlaybackAndFinishes() {
        // Granting the phone permission up front keeps its popup off the screens under test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Every source reports a 5-second track, so the player can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity main = TestScreens.launchMain();
        tap(((SongsListingFragment) TestScreens.shown(main)).aartiList, 0);
        assertTrue(TestScreens.shown(main) instanceof PlayFragment);
        // listExpand leaves the play screen for the songs list while the song keeps playing.
        main.listExpand.performClick();
        TestScreens.idle();
        assertTrue(TestScreens.shown(main) instanceof SongsListingFragment);
        assertEquals("Aarti Sangrah", title(main));
        // playback goes on in the service the play screen started; the system runs it
        AudioPlayerService player = Robolectric.buildService(AudioPlayerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();

        main.onBackPressed();
        TestScreens.idle();
        // Back from the songs list goes up to the playlists screen.
        assertTrue(TestScreens.shown(main) instanceof PlaylistFragment);
        assertEquals("Mahalaxmi Aarti", title(main));
        // Back on the playlists screen opens the exit dialog instead of leaving.
        main.onBackPressed();
        AlertDialog exit = latestDialog();
        exit.findViewById(R.id.exitCancelButton).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        exit = latestDialog();
        NoExit noExit = new NoExit();
        // Installed only around the click and removed in finally, so no other code runs under it.
        System.setSecurityManager(noExit);
        try {
            exit.findViewById(R.id.exitOKButton).performClick();
        } finally {
            System.setSecurityManager(null);
        }
        // Status 0 shows exit was asked for with a normal status.
        assertEquals(Integer.valueOf(0), noExit.status);
        assertFalse(exit.isShowing());
        // OK also stops the playback service, resets the app's selected song index to -1 and
        // finishes the activity.
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertEquals(-1, ((App) app).getCurrentSelectedSongIndex());
        assertTrue(main.isFinishing());
    }
}
