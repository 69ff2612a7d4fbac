/*
 * Forwards privacy consent for an activity to the MiCommplatform singleton and keeps no state of
 * its own.
 */
package privacy;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

public class PrivacyManager {
    /** Reports the user's consent to the game-center SDK, which wants it before it is used. */
    public static void init(Activity activity) {
        MiCommplatform.getInstance().onUserAgreed(activity);
    }
}
