/*
 * Shows ads through the AdSdk singleton on the activity that AdManager keeps. Interstitials and
 * full videos take one call each. A reward takes two calls in order: showReward keeps a callback,
 * then loadAd requests, shows and reports. AdManager.bind and AdManager.setConfig must have run
 * before loadAd, which reads both the activity and AdManager.config.
 */
package ads;

import adsdk.AdSdk;
import callback.RewardCallback;

/**
 * Shows ads on the activity bound to AdManager.
 */
public class AdDisplay {
    private static RewardCallback rewardCallback;

    public static void showInterstitial() {
        AdSdk.getInstance().showAd("interaction", AdManager.activity);
    }

    public static void showFullVideo() {
        AdSdk.getInstance().showAd("fullvideo", AdManager.activity);
    }

    /** Keeps the callback that the next loadAd hands its result to. */
    public static void showReward(RewardCallback callback) {
        rewardCallback = callback;
    }

    /** Requests the ad, shows it, and hands the kept callback (placement, shown) once. */
    public static void loadAd(String placement) {
        AdSdk sdk = AdSdk.getInstance();
        // The request uses the timeout and priority from the current AdManager.config, so that
        // config must not be null here.
        sdk.requestAd(placement, AdManager.activity, AdManager.config.timeout, AdManager.config.priority);
        boolean shown = sdk.showAd(placement, AdManager.activity);
        // The callback is read and cleared before it runs. It fires at most once, even if it
        // starts another reward, and a loadAd with no kept callback drops its result.
        RewardCallback callback = rewardCallback;
        rewardCallback = null;
        if (callback != null) {
            callback.onResult(placement, shown);
        }
    }
}
