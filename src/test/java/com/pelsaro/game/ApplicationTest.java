/*
 * Checks, under Robolectric, the device, app and network facts that Application reports, plus its
 * dialogs, outside-app intents and wake lock. Each test shapes system services through shadows and
 * then reads Application's static getters. Events and log lines are read back through the events()
 * and logged() helpers, and idle() runs posted UI work before dialogs are inspected.
 */
package com.pelsaro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.UUID;

import org.cocos2dx.javascript.AppTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class ApplicationTest extends AppTest {
    @Test
    public void deviceIdentityIsKept() {
        // The device ID must be stable across calls and stored in the Device preferences under
        // Identifier.
        String id = Application.getDeviceID();
        assertEquals(id, Application.getDeviceID());
        assertEquals(id, activity.getSharedPreferences("Device", Context.MODE_PRIVATE).getString("Identifier", null));

        // The advertising ID stays empty until the Play services package is installed; after that
        // it must parse as a UUID and repeat unchanged.
        assertEquals("", Application.getDeviceIDFA());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        String adId = Application.getDeviceIDFA();
        assertEquals(adId, UUID.fromString(adId).toString());
        assertEquals(adId, Application.getDeviceIDFA());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("aa:bb:cc:dd:ee:ff", Application.getDeviceMac());
        // Clearing the shadow's MAC still returns the first value, so the MAC is kept after its
        // first read.
        shadowOf(wifi).setMacAddress(null);
        assertEquals("aa:bb:cc:dd:ee:ff", Application.getDeviceMac());

        shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("310150123456789");
        // Without READ_PHONE_STATE the IMSI reads as empty; granting it yields the subscriber ID,
        // while the IMEI stays empty either way.
        assertEquals("", Application.getDeviceIMSI());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("310150123456789", Application.getDeviceIMSI());
        assertEquals("", Application.getDeviceIMEI());
    }

    @Test
    public void deviceAndAppFactsComeFromBuildManifestAndLocale() {
        // Manufacturer acme and model X1 give ACME X1: the manufacturer is upper-cased and joined
        // to the model by a space.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        assertEquals("ACME X1", Application.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, Application.getOSVersion());
        // Version, channel, channel name and nation code are the values this test build and its
        // default locale supply; isDebug is false here.
        assertEquals("1.0.0", Application.getApplicationVersion());
        assertEquals(1, Application.getChannel());
        assertEquals("GooglePlay", Application.getChannelName());
        assertEquals("US", Application.getNationCode());
        assertFalse(Application.isDebug());
    }

    /**
     * Installs a connected NetworkInfo of the given type, subtype and subtype name as the active
     * network and returns what Application makes of it.
     */
    private String networkType(int type, int subtype, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        info.setSubtype(subtype, subtypeName);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        return Application.getNetworkType();
    }

    @Test
    public void networkTypeNamesTheActiveNetwork() {
        // Wi-Fi maps by type; mobile networks map by subtype, EDGE to 2G, HSPA+ to 3G and LTE to
        // 4G.
        assertEquals("WiFi", networkType(ConnectivityManager.TYPE_WIFI, 0, ""));
        assertEquals("2G", networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"));
        assertEquals("3G", networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, "HSPA+"));
        assertEquals("4G", networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE"));
        // With no active network the type is an empty string rather than an exception.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("", Application.getNetworkType());
    }

    @Test
    public void otherNetworksGoByTheirSubtypeName() {
        // TD-SCDMA, whose subtype name is given here in lower case, still yields 3G; NR and
        // Ethernet fall through to Other.
        assertEquals("3G", networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_TD_SCDMA, "td-scdma"));
        assertEquals("Other", networkType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR"));
        assertEquals("Other", networkType(ConnectivityManager.TYPE_ETHERNET, 0, ""));
    }

    @Test
    public void deviceTokenIsAnnouncedOncePerNewToken() {
        // A repeated token and a null are both ignored: the stored token stays token-1 and only
        // one received event is sent.
        Application.setDeviceToken("token-1");
        Application.setDeviceToken("token-1");
        Application.setDeviceToken(null);
        assertEquals("token-1", Application.getDeviceToken());
        assertEquals(List.of("EVT_DEVICE_TOKEN_RECEIVED"), events());
    }

    @Test
    public void confirmBoxTellsTheButtonPressed() {
        Application.showConfirmDialog("Quit", "Sure?", "Yes", "No");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(dialog).getTitle());
        assertEquals("Sure?", shadowOf(dialog).getMessage());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The positive button sends the confirm event and the negative one the cancel event, in
        // that order; a second dialog is opened for the cancel click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application.showConfirmDialog("Quit", "Sure?", "Yes", "No");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of(GameEvent.CONFIRM_BOX_CONFIRM, GameEvent.CONFIRM_BOX_CANCEL), events());
    }

    @Test
    public void outsideAppsGetTheirIntents() {
        // Without activity checks the market URI is started directly. Once checks are on and only
        // a browser resolves the web store address, openMarket falls back to that address.
        Application.openMarket();
        assertEquals("market://details?id=com.lianqu.kingofcasino", shadowOf(activity).getNextStartedActivity().getDataString());
        String web = "http://play.google.com/store/apps/details?id=com.lianqu.kingofcasino";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        Application.openMarket();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getApplication()).checkActivities(false);

        // A body without the sms: scheme starts nothing, as the final null check shows; only the
        // sms: address starts a SENDTO intent.
        Application.sendSMS("hello");
        Application.sendSMS("sms:5551234");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5551234", sms.getDataString());
        // Email goes out as a mailto URI with the subject and text in the standard extras.
        Application.openEmail("a@b.c", "Hi", "Text");
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:a@b.c", email.getDataString());
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", email.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Local notifications only log the same message, once per call, under an empty tag.
        Application.sendLocalNotification("m", "a", "s");
        Application.cancelAllLocalNotification();
        assertEquals(List.of("not support android!", "not support android!"), logged(""));
    }

    @Test
    public void idleTimerDisabledHoldsTheWakeLock() {
        // Enabling twice and then disabling once leaves the latest wake lock released and the
        // shared mWakeLock field cleared.
        Application.setIdleTimerDisabled(true);
        Application.setIdleTimerDisabled(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Application.setIdleTimerDisabled(false);
        assertFalse(lock.isHeld());
        assertNull(Application.mWakeLock);
    }
}
