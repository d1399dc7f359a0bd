/*
 * Launches AppActivity once under Robolectric with the log printed to standard out; main runs this
 * class through JUnit and exits with 0 on success, 1 otherwise.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: AppActivity launched in its host, Robolectric, with the log on the console. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        // Runs what the activity posted while starting, before reporting it up.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("AppActivity is up: " + activity.getComponentName().flattenToShortString());
    }
}
