package com.bratenix.init;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app in its host and prints the first screen's name and texts.
 * mvn -q test -Dtest=StartApp                        a new install
 * mvn -q test -Dtest=StartApp -Dpdroid.configured    a configured device (settings row and one user)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        if (System.getProperty("pdroid.configured") != null) {
            AppStart.configure("", "", "pat", "secret");
        }
        Activity screen = AppStart.start();
        System.out.println("First screen: " + screen.getClass().getName());
        System.out.print(AppStart.visibleTexts(screen.getWindow().getDecorView()));
    }
}
