/*
 * Two static package manager queries: whether a given package is installed, and whether any
 * activity can take an image share.
 */
package c.e.f.e;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public class InstallUtils {

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which becomes false.
     */
    public static boolean isInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether any app takes an image through the system's share. */
    public static boolean isAvailable(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // MATCH_DEFAULT_ONLY counts only activities that a plain startActivity could reach.
        return !activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
