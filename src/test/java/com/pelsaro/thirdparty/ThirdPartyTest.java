/*
 * Drives the AppsFlyer, rewarded-video and TalkingData wrappers through their static calls and
 * checks what came out, read back from the log by tag or, for engine events, through events().
 * Each test starts from the activity AppTest launches with an emptied log, so each list holds only
 * this test's calls.
 */
package com.pelsaro.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

import org.cocos2dx.javascript.AppTest;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ThirdPartyTest extends AppTest {
    @Test
    public void appsFlyerGetsTheEventsWithTheirValues() {
        AppsFlyerWrapper.setCustomerUserId("u1");
        AppsFlyerWrapper.setCurrencyCode("USD");
        AppsFlyerWrapper.PurchaseEvent("USD", "9.99");
        AppsFlyerWrapper.trackEvent("level_up", "{\"level\":3}");
        List<String> log = logged("AppsFlyer");
        String purchase = log.get(0);
        // The purchase values are checked piece by piece, so the line passes in whatever order the
        // two entries print; the customer id and currency set beforehand must end every line.
        assertTrue(purchase.startsWith("event af_purchase {") && purchase.endsWith("} customer u1 currency USD"));
        assertTrue(purchase.contains("af_revenue=9.99") && purchase.contains("af_currency=USD"));
        assertEquals("event level_up {\"level\":3} customer u1 currency USD", log.get(1));
    }

    @Test
    public void rewardedVideoRewardsThenReloads() {
        assertTrue(GoogleMobileAdsWrapper.isReady());
        GoogleMobileAdsWrapper.playVideoAd();
        idle();
        // The second play expects the same two events, which needs the ad to have been loaded
        // again after the first reward; idle() runs what was posted to the main looper in between.
        GoogleMobileAdsWrapper.playVideoAd();
        idle();
        assertEquals(List.of("EVT_GOOGLE_REWARD_VIDEO_START_PLAYING", "EVT_GOOGLE_REWARD_VIDEO_REWARD_USER",
                "EVT_GOOGLE_REWARD_VIDEO_START_PLAYING", "EVT_GOOGLE_REWARD_VIDEO_REWARD_USER"), events());
    }

    @Test
    public void failedLoadIsRetriedLater() {
        GoogleMobileAdsWrapper ads = GoogleMobileAdsWrapper.sharedInstance();
        // Error code 3 goes straight to the load-failure callback; the retry TimerTask is read
        // from the private field task and run at once instead of waiting for its timer.
        ads.onRewardedVideoAdFailedToLoad(3);
        TimerTask retry = ReflectionHelpers.getField(ads, "task");
        assertNotNull(retry);
        retry.run();
        idle();
        assertTrue(GoogleMobileAdsWrapper.isReady());
    }

    @Test
    public void talkingDataGetsTheAccountAndEvents() {
        TalkingDataWrapper.setAccount("acc1", "{\"name\":\"Ann\",\"type\":11,\"level\":3,\"sex\":2,\"age\":30,\"server\":\"s1\"}");
        TalkingDataWrapper.onEvent("spin", "{\"bet\":100}");
        // Type 11 is logged as TYPE1 and sex 2 as FEMALE, and the event's JSON values print as a
        // map, {bet=100}.
        assertEquals(List.of("account acc1", "account acc1 name Ann", "account acc1 type TYPE1", "account acc1 level 3",
                "account acc1 gender FEMALE", "account acc1 age 30", "account acc1 server s1", "event spin {bet=100}"), logged("TalkingData"));
        String id = TalkingDataWrapper.getDeviceId();
        // Parsing and printing back proves a canonical UUID; the second call must give the same
        // id.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, TalkingDataWrapper.getDeviceId());
    }

    @Test
    public void unknownTypeIsSkipped_OtherSexIsUnknown_BadJsonKeepsTheAccount() {
        // Type 5 gives no type line and sex 9 gives UNKNOW; text that isn't JSON still sets
        // account a3, and an event with such values logs nothing.
        TalkingDataWrapper.setAccount("a2", "{\"type\":5,\"sex\":9}");
        TalkingDataWrapper.setAccount("a3", "not json");
        TalkingDataWrapper.onEvent("spin", "not json");
        assertEquals(List.of("account a2", "account a2 gender UNKNOW", "account a3"), logged("TalkingData"));
    }
}
