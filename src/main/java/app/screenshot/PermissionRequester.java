package app.screenshot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import base.ui.host.ActivityHost;

/**
 * Asks the system for permissions through a PermissionFragment of the host, and reports the
 * granted ones and the denied ones (with whether they are denied for good) to its callback.
 */
public class PermissionRequester {
    public final ActivityHost host;
    public int requestCode;
    public String[] permissions = new String[0];
    public PermissionResultCallback callback;

    public interface PermissionResultCallback {
        void onGranted(List<String> grantedPermissions);

        /** pair.second is true for a permission that is always denied. */
        void onDenied(List<Pair<String, Boolean>> deniedPermissions);
    }

    public PermissionRequester(ActivityHost host) {
        this.host = host;
    }

    public static PermissionRequester getInstance(ActivityHost host) {
        return new PermissionRequester(host);
    }

    public static List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void setCallback(PermissionResultCallback callback) {
        this.callback = callback;
    }

    /** Answers at once when nothing is denied; otherwise the host's fragment asks the system. */
    public void request() {
        if (getDeniedPermissions(host, permissions).isEmpty()) {
            int[] grantResults = new int[permissions.length];
            deliver(host, permissions, grantResults, callback);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.requester = this;
        host.getSupportFragmentManager().beginTransaction().add(fragment, "permission_" + requestCode).commitNowAllowingStateLoss();
        host.requestPermissions(permissions, requestCode);
    }

    public static void deliver(Activity activity, String[] permissions, int[] grantResults, PermissionResultCallback callback) {
        List<String> granted = new ArrayList<>();
        List<Pair<String, Boolean>> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                // Denied without a rationale to show means the user chose "don't ask again".
                denied.add(new Pair<>(permissions[i], !activity.shouldShowRequestPermissionRationale(permissions[i])));
            }
        }
        callback.onGranted(granted);
        if (!denied.isEmpty() || granted.isEmpty()) {
            callback.onDenied(denied);
        }
    }

    /** Receives the results that PermissionPlugin hands on, then leaves the host. */
    public static class PermissionFragment extends Fragment {
        public PermissionRequester requester;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requester == null || requestCode != requester.requestCode) {
                return;
            }
            PermissionRequester done = requester;
            requester = null;
            done.host.getSupportFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
            deliver(done.host, permissions, grantResults, done.callback);
        }
    }
}
