/*
 * Boots the start activity under Robolectric in a landscape 800 by 480 dp configuration with
 * native graphics, then saves a picture of its window and checks that the file holds bytes.
 */
package com.lanvabex.dashboard;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: mvn -q test -Dtest=LaunchApp. Saves the start screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        new AppHost();
        StartAnimActivity activity = Robolectric.setupActivity(StartAnimActivity.class);
        // The capture waits until the BLE service instance exists, so it follows service startup.
        AppHost.waitFor(() -> BluetoothLeService.getInstance() != null);
        File file = AppHost.screenshot(activity.getWindow().getDecorView(), "start");
        System.out.println("Start screen saved to " + file.getAbsolutePath());
        assertTrue(file.length() > 0);
    }
}
