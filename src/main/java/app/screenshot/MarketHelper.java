package app.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MarketHelper {
    /** Package of the preferred store app; null lets any store open the page. */
    public static String marketType = null;

    public interface MarketCallback {
        void onComplete();
    }

    /** Opens the store page of packageName; the callback hears when no store can open it. */
    public static void openMarket(Activity activity, String packageName, String marketType, MarketCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (marketType != null) {
            intent.setPackage(marketType);
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            callback.onComplete();
            return;
        }
        activity.startActivity(intent);
    }
}
