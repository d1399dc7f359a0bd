/*
 * Exercises the Facebook bridge for login, graph requests, sharing, invites, purchase logging and
 * app detection. Each test starts from an initialised, logged-out SDK whose graph requests go to a
 * local server built from the graph map, so answers are set per path with answerGraph. Screens
 * started for a result are completed with answer, and the outcome is read as the sequence of game
 * events. The recorded requests let the exact query be checked.
 */
package com.pelsaro.game;

import static com.facebook.internal.CallbackManagerImpl.EXTRA_ACCESS_TOKEN;
import static com.facebook.internal.CallbackManagerImpl.EXTRA_ERROR;
import static com.facebook.internal.CallbackManagerImpl.EXTRA_EXPIRES;
import static com.facebook.internal.CallbackManagerImpl.EXTRA_GRANTED_PERMISSIONS;
import static com.facebook.internal.CallbackManagerImpl.EXTRA_REQUEST_RECIPIENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FacebookTest extends AppTest {
    /**
     * Expiry a year ahead, so tokens built with it count as valid.
     */
    private static final Date NEXT_YEAR = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
    /**
     * Response bodies keyed by request path, served by the local graph server.
     */
    private final Map<String, byte[]> graph = new HashMap<>();

    @Before
    public void initFacebook() throws Exception {
        Facebook.init();
        // Logging out after init clears any token left by an earlier test before the graph address
        // is pointed at the local server.
        Facebook.logout();
        System.setProperty("facebook.graph.url", serve(graph));
    }

    private static ArrayList<String> list(String... items) {
        // Copies into an ArrayList because putStringArrayListExtra accepts only that type.
        return new ArrayList<>(Arrays.asList(items));
    }

    private void answerGraph(String path, String json) {
        graph.put(path, json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loginGivesTheTokenAndLogoutForgetsIt() {
        Facebook.login();
        // A token with granted permissions and a future expiry is what the SDK turns into a
        // successful login.
        answer(Activity.RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, "tok")
                .putExtra(EXTRA_EXPIRES, NEXT_YEAR.getTime())
                .putStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS, list("public_profile", "email")));
        assertEquals(List.of(GameEvent.SNS_LOGIN_OK), events());
        assertTrue(Facebook.isLogin());
        Facebook.logout();
        assertFalse(Facebook.isLogin());
    }

    @Test
    public void loginCancelAndErrorAreTold_AValidTokenNeedsNoScreen() {
        // An expiry at time zero makes this token invalid, so the first two logins still open the
        // login screen. The cancel gives cancel and the error extra gives failed, while a valid
        // token logs in without starting any screen.
        AccessToken.setCurrentAccessToken(new AccessToken("old", new Date(0)));
        Facebook.login();
        answer(Activity.RESULT_CANCELED, null);
        Facebook.login();
        answer(Activity.RESULT_OK, new Intent().putExtra(EXTRA_ERROR, "denied"));
        AccessToken.setCurrentAccessToken(new AccessToken("tok", NEXT_YEAR));
        Facebook.login();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(GameEvent.SNS_LOGIN_CANCEL, GameEvent.SNS_LOGIN_FAILED, GameEvent.SNS_LOGIN_OK), events());
    }

    @Test
    public void userInfoAndNamesComeFromTheGraph() throws Exception {
        answerGraph("/me", "{\"id\":\"42\",\"name\":\"Ann\",\"email\":\"ann@example.com\",\"gender\":\"female\"}");
        answerGraph("/42/picture", "{\"data\":{\"url\":\"http://pictures/42.jpg\"}}");
        answerGraph("/7", "{\"name\":\"Bob Lee\"}");
        AccessToken.setCurrentAccessToken(new AccessToken("tok", NEXT_YEAR));
        Facebook.sendGetUserInfo();
        await(() -> events().contains(GameEvent.SNS_REQUEST_SUCCESS));
        // The UID is the graph id prefixed with fb, and a female gender gives sex 1. The avatar
        // comes from the /42/picture answer, and the /me query carries the token and the four
        // fields, with %2C for the commas.
        assertEquals("fb42", Facebook.getUID());
        assertEquals("Ann", Facebook.getName());
        assertEquals(1, Facebook.getSex());
        assertEquals("http://pictures/42.jpg", Facebook.getAvatarURL());
        assertEquals("ann@example.com", Facebook.getEmail());
        assertEquals("/me?access_token=tok&fields=id%2Cname%2Cemail%2Cgender", requests.get(0));

        // The name lookup answers through the JavaScript bridge and URL-encodes the name, so its
        // space becomes %20.
        Facebook.getUserName("7");
        await(() -> !logged("JavascriptJavaBridge").isEmpty());
        assertEquals(List.of("FacebookInviteLayer.updateUserName(\"7\",\"Bob%20Lee\");"), logged("JavascriptJavaBridge"));
    }

    /**
     * Answers /me with the given body, asks for the user info and expects a single success;
     * clearing the log afterwards lets the next call's wait see only its own event.
     */
    private int sexFor(String me) throws Exception {
        answerGraph("/me", me);
        Facebook.sendGetUserInfo();
        await(() -> !events().isEmpty());
        assertEquals(List.of(GameEvent.SNS_REQUEST_SUCCESS), events());
        ShadowLog.clear();
        return Facebook.getSex();
    }

    @Test
    public void genderGivesTheSex_BadAnswersFail() throws Exception {
        answerGraph("/1/picture", "{\"data\":{\"url\":\"u\"}}");
        AccessToken.setCurrentAccessToken(new AccessToken("tok", NEXT_YEAR));
        // Gender custom gives 2, while male and a missing gender both give 0.
        assertEquals(2, sexFor("{\"id\":\"1\",\"name\":\"A\",\"gender\":\"custom\"}"));
        assertEquals(0, sexFor("{\"id\":\"1\",\"name\":\"A\",\"gender\":\"male\"}"));
        assertEquals(0, sexFor("{\"id\":\"1\",\"name\":\"A\"}"));

        // A graph error body fails the request; with no token the request also fails, and idle
        // alone is enough to see it.
        answerGraph("/me", "{\"error\":{\"message\":\"bad token\"}}");
        Facebook.sendGetUserInfo();
        await(() -> !events().isEmpty());
        AccessToken.setCurrentAccessToken(null);
        Facebook.sendGetUserInfo();
        idle();
        assertEquals(List.of(GameEvent.SNS_REQUEST_FAILED, GameEvent.SNS_REQUEST_FAILED), events());
    }

    @Test
    public void shareTellsTheOutcomeAndDeletesTheImage() throws Exception {
        File image = File.createTempFile("screen", ".png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // After a successful share the image file is gone, so sharing deletes it; link shares
        // report cancel and error as separate events.
        Facebook.share(image.getPath());
        answer(Activity.RESULT_OK, null);
        assertFalse(image.exists());
        Facebook.shareLink("https://example.com/casino");
        answer(Activity.RESULT_CANCELED, null);
        Facebook.shareLink("https://example.com/casino");
        answer(Activity.RESULT_OK, new Intent().putExtra(EXTRA_ERROR, "offline"));
        assertEquals(List.of(GameEvent.SNS_SHARE_SUCCESS, GameEvent.SNS_SHARE_CANCEL, GameEvent.SNS_SHARE_FAILED), events());
    }

    @Test
    public void inviteListsTheRecipients() {
        Facebook.invite();
        answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_REQUEST_RECIPIENTS, list("1", "2")));
        // Recipient IDs come back prefixed with fd as a JSON array; a result without recipients
        // gives an empty array and counts as a cancel.
        assertEquals("[\"fd1\",\"fd2\"]", Facebook.getInviteArrayString());
        Facebook.invite();
        answer(Activity.RESULT_OK, new Intent());
        assertEquals("[]", Facebook.getInviteArrayString());
        assertEquals(List.of(GameEvent.SNS_INVITE_SUCCESS, GameEvent.SNS_INVITE_CANCEL), events());
    }

    @Test
    public void purchaseIsLoggedAndTheAppIsLookedFor() {
        Facebook.logPurchase("EUR", 2.5f);
        // A purchase is logged as amount then currency, and isInstalled turns true only once the
        // Facebook app package is present.
        assertEquals(List.of("purchase 2.5 EUR"), logged("AppEventsLogger"));
        assertFalse(Facebook.isInstalled());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(app);
        assertTrue(Facebook.isInstalled());
    }
}
