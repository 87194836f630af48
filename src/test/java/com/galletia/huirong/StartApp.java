/*
 * Starts the app the way a cold launch does. It opens the manifest's launcher activity with the
 * launch intent and advances the main looper by 3 s of virtual time so the splash can start its
 * next screen. It then opens that screen and prints its class and every visible, non-empty text in
 * its view tree, with no assertions.
 */
package com.galletia.huirong;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * The start (README): the API stand-in runs on this machine, Robolectric creates the manifest's
 * Application and its launcher activity as a device would, the splash hands on, and the screen
 * reached is printed with the texts it shows. Not a test of the suite: run it by name.
 */
public class StartApp extends ScreenTest {

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        // Advances the virtual clock; no real time passes. If the splash has started nothing by
        // then, next is null and the following line throws.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        Activity screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first, printing parents before children. The visibility check comes
     * before recursion, so an invisible or gone parent hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
