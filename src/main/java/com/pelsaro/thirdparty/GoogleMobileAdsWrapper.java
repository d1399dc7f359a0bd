/*
 * Wraps one rewarded video ad behind a lazily created singleton, so static calls from the game can
 * check readiness and play it. init must run first, because it sets up the SDK and registers this
 * object as the listener. Listener callbacks keep videoReady current, reload after each close and
 * retry five minutes after a failed load. Start and reward are forwarded to the game as events.
 */
package com.pelsaro.thirdparty;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelsaro.game.Application;
import com.pelsaro.game.GameEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;

public class GoogleMobileAdsWrapper implements RewardedVideoAdListener {
    private static GoogleMobileAdsWrapper sharedInstance = null;
    private RewardedVideoAd mRewardedVideoAd = null;

    private Timer timer = null;
    private TimerTask task = null;
    /**
     * Set only by the loaded callback and cleared whenever a load starts or fails, so it is true
     * only between a successful load and the next load.
     */
    private static boolean videoReady = false;

    public static GoogleMobileAdsWrapper sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new GoogleMobileAdsWrapper();
        }
        return sharedInstance;
    }

    public static void playVideoAd() {
        sharedInstance().doPlayVideoAd();
    }

    /**
     * Returns the cached flag and, when it is false, starts a new load, so each call that finds no
     * ad issues another load request.
     */
    public static boolean isReady() {
        boolean b = sharedInstance().isAdReady();
        if (!b) {
            sharedInstance().loadRewardedVideoAd();
        }
        return b;
    }

    public void init(Context context) {
        if (Application.isDebug()) {
            MobileAds.initialize(context, "ca-app-pub-3940256099942544~3347511713");
        } else {
            MobileAds.initialize(context, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        }
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();
    }

    /**
     * Cancelling the Timer as well as the task ends its background thread, and both fields are
     * nulled so a later call finds nothing to cancel.
     */
    private void cancelSchedule() {
        if (task != null) {
            task.cancel();
        }
        task = null;

        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    private void delayLoadRewardVideoAd() {
        cancelSchedule();

        task = new TimerTask() {
            @Override
            public void run() {
                loadRewardedVideoAd();
            }
        };
        timer = new Timer();
        // 5 * 60000 ms is 300000 ms, a five-minute wait before the retry.
        timer.schedule(task, 5 * 60000);
    }

    private void loadRewardedVideoAd() {
        videoReady = false;
        // Drops any pending retry so that a direct load and a scheduled one don't both fire.
        cancelSchedule();
        // Posted to the activity's handler because callers include the Timer thread and SDK
        // callbacks; the runnable uses mRewardedVideoAd without a null check, so init must have
        // run.
        AppActivity.activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (Application.isDebug()) {
                    mRewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917",
                        new AdRequest.Builder().build());
                } else {
                    mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                            new AdRequest.Builder().build());
                }

            }
            });
    }

    private void doPlayVideoAd() {
        AppActivity.activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // If no ad is loaded, nothing is shown and no event is sent.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                }
            }
            });
    }

    private boolean isAdReady() {
        return videoReady;
    }

    public void resume(Context context) {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(context);
        }
    }

    public void pause(Context context) {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(context);
        }
    }

    public void destroy(Context context) {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(context);
        }
    }



    @Override
    public void onRewardedVideoAdLoaded() {
        videoReady = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
        GameEvent.send("EVT_GOOGLE_REWARD_VIDEO_START_PLAYING");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A closed ad is spent, so the next one starts loading at once.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        GameEvent.send("EVT_GOOGLE_REWARD_VIDEO_REWARD_USER");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        videoReady = false;

        // Defers the next attempt instead of retrying at once, though a call to isReady before
        // then still starts a load immediately.
        delayLoadRewardVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
