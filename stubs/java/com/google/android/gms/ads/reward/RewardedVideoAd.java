/*
 * Stand-in for the Google Mobile Ads SDK's RewardedVideoAd. The ad service is not rebuilt: loadAd
 * answers "loaded" on the main looper, and show() plays an empty ad: opened, started, rewarded,
 * completed, closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private static final String TAG = "RewardedVideoAd";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener = null;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewarded(new RewardItem());
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoAdClosed();
    }

    public void resume(Context context) {
        Log.i(TAG, "resume");
    }

    public void pause(Context context) {
        Log.i(TAG, "pause");
    }

    public void destroy(Context context) {
        loaded = false;
        Log.i(TAG, "destroy");
    }
}
