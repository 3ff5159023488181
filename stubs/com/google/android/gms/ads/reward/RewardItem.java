// Stand-in for Google Mobile Ads' RewardItem (an ad service, not served here): the app reads none
// of its members.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
