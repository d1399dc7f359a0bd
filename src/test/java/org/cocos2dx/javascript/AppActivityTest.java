/*
 * Checks AppActivity as AppTest launches it: it publishes itself in the static fields, passes
 * lifecycle steps to the rewarded-video ad and the billing helper, reports the keyboard height,
 * downloads an .apk under a progress dialog before starting the installer, and hands scripts and
 * events to the engine only while AppActivity.activity is set. Downloads come from the local
 * server that serve() starts, and await() keeps running the main looper while that work goes on in
 * other threads.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.pelsaro.game.Application;
import com.pelsaro.game.GameEvent;
import com.pelsaro.payment.GooglePayment;
import com.pelsaro.thirdparty.GoogleMobileAdsWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

public class AppActivityTest extends AppTest {
    @Test
    public void startSetsTheActivityAndLifecycleReachesAdsAndBilling() {
        assertSame(activity, AppActivity.activity);
        assertSame(activity, AppActivity.context);
        assertTrue(GoogleMobileAdsWrapper.isReady());
        GooglePayment.init("key", "coin");
        // stop() reaches neither log, so the ad sees pause, resume, pause, destroy; the helper
        // writes Disposing. only when its debug logging is on.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(List.of("pause", "resume", "pause", "destroy"), logged("RewardedVideoAd"));
        assertEquals(List.of("Disposing."), logged("IabHelper"));
    }

    @Test
    public void keyboardHeightIsWhatTheKeyboardCovers() {
        // the visible part of the 470 px high window shrinks to 170 px
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(170);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        // Two layout passes at the same height must give one event: 470 − 170 = 300 px is
        // reported, and an unchanged height sends nothing more.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(300, Application.getKeyboardHeight());
        assertEquals(List.of(GameEvent.KEYBOARD_FRAME_WILL_CHANGE), events());
    }

    @Test
    public void apkDownloadShowsProgressThenOpensTheInstaller() throws Exception {
        String base = serve(Map.of("/game.apk", new byte[5000]));
        // The page is refused with false; the .apk returns true at once and downloads on another
        // thread, so await() waits for the installer.
        assertFalse(Application.openUrl(base + "/notes.html"));
        assertTrue(Application.openUrl(base + "/game.apk"));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent installer = shadowOf(activity).getNextStartedActivity();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "game.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(saved), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(5000, saved.length());
        // The dialog's max is the 5000 bytes the server sends, and it is dismissed once the
        // download completes.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(5000, progress.getMax());
        assertEquals(5000, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void anUnsizedDownloadFailsWithoutCrashing() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A zero-length body makes HttpServer answer chunked, with no Content-Length, so the
        // download has no size; any exception on its thread is collected in crashes.
        assertTrue(Application.openUrl(serve(Map.of("/game.apk", new byte[0])) + "/game.apk"));
        await(() -> requests.size() == 1);
        // Leaves the download thread time to fail after the request arrives, before the default
        // handler is reset.
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void scriptsAndEventsReachTheEngineOnlyWithAnActivity() {
        Application.evalString("x()");
        GameEvent.send("EVT_X");
        // With the activity cleared, EVT_Y must not reach the engine.
        AppActivity.activity = null;
        GameEvent.send("EVT_Y");
        assertEquals(List.of("x()"), logged("JavascriptJavaBridge"));
        assertEquals(List.of("EVT_X"), events());
    }
}
