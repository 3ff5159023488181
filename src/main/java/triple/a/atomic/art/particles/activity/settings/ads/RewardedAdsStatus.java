/*
 * Rewarded-ad status polled by the ads settings screen: failed, loaded or still loading.
 */
package triple.a.atomic.art.particles.activity.settings.ads;

public enum RewardedAdsStatus {
    FAILED, LOADED, LOADING
}
