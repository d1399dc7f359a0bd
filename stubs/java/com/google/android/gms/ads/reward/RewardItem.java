/*
 * Stand-in for the Google Mobile Ads SDK's RewardItem: what a watched rewarded video gives.
 */
package com.google.android.gms.ads.reward;

public class RewardItem {
}
