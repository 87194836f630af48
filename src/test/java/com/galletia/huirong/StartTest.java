/*
 * Checks the launch path. The manifest's launcher is SplashActivity, which clears the stored
 * version-tip flag and starts nothing at once. After 3 s of looper time it starts
 * BorrowIndexActivity and finishes itself. A splash destroyed early starts nothing, and
 * MainActivity inflates exactly one root view.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Looper;

import com.galletia.huirong.Activity.BorrowIndexActivity;
import com.galletia.huirong.Activity.MainActivity;
import com.galletia.huirong.Activity.SplashActivity;
import com.galletia.huirong.config.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartTest extends ScreenTest {

    /** The launcher named by the manifest opens, and after 3 s it hands on to the home screen. */
    @Test
    public void splashOpensHomeAfterThreeSeconds() {
        // commit writes the preference synchronously before the splash opens, so the null read
        // further down proves that the splash removed the flag.
        app().getSharedPreferences("APP_DATA", 0).edit().putString(AppConfig.VERSION_TIP_KEY, "displayed").commit();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = open(SplashActivity.class, launch);
        assertNull(app().getSharedPreferences("APP_DATA", 0).getString(AppConfig.VERSION_TIP_KEY, null));
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());

        // idleFor advances Robolectric's clock and runs the delayed task that has come due, with
        // no real 3 s wait.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        BorrowIndexActivity home = follow(splash, BorrowIndexActivity.class);
        assertNotNull(home.findViewById(R.id.btn_borrow));
        assertEquals(true, splash.isFinishing());
    }

    /** A splash left before its 3 s opens no home screen. */
    @Test
    public void splashLeftEarlyOpensNoHome() {
        // Built directly instead of with open, so there is no settle and no top activity. The test
        // needs only that a destroyed splash's delayed start never fires.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(Shadows.shadowOf(splash.get()).getNextStartedActivity());
    }

    /** MainActivity opens with its layout. */
    @Test
    public void mainActivityShowsItsLayout() {
        MainActivity main = open(MainActivity.class);
        assertNotNull(main.findViewById(android.R.id.content));
        // Exactly one child under the content frame means one root layout was set.
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
    }
}
