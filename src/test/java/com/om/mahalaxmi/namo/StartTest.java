package com.om.mahalaxmi.namo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import icmserver.IcmServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start and the main screen; the start command runs this class and leaves target/screenshots/main_screen.png. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private IcmServer server;

    @Before
    public void startServer() throws Exception {
        PushTest.giveAndroidId(PushTest.ANDROID_ID);
        server = IcmServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void splashOpensMainScreenAfterThreeSeconds() throws Exception {
        // a splash left with Back opens nothing
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TestScreens.waitFor(() -> new AppPreferences(main).isGCMKeySentToServer());
        TestScreens.screenshot(main, "main_screen");
    }
}
