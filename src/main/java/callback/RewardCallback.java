/*
 * Receives the outcome that AdDisplay.loadAd reports, at most once per kept callback.
 */
package callback;

/**
 * The result of a reward ad: success is whether the ad was shown.
 */
public interface RewardCallback {
    void onResult(String placement, boolean success);
}
