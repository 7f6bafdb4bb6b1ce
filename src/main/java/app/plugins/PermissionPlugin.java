/*
 * Bridges Dart permission requests to Android runtime permissions. Dart names
 * (readWriteExternalStorage, camera, microPhone, location) are mapped to one or more manifest
 * permissions, checked or requested through PermissionRequester, and then mapped back to Dart
 * names. Requests need the attached Activity to be an ActivityHost. In that case
 * setActivityBinding registers this plugin as the permission-result listener, and
 * onRequestPermissionsResult forwards the system callback to the PermissionRequester fragments
 * hosted there. Further calls check notification status and open the permission-manager and
 * notification-settings screens through helper classes.
 */
package app.plugins;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.screenshot.NotificationHelper;
import app.screenshot.PermissionRequester;
import app.screenshot.PermissionUtils;
import base.ui.host.ActivityHost;

public class PermissionPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
        PluginRegistry.RequestPermissionsResultListener {
    public MethodChannel channel;
    public Activity activity;

    /**
     * Kept so the listener can later be removed from the same binding it was added to.
     */
    public ActivityPluginBinding activityBinding;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The activity stays null until setActivityBinding receives a binding.
        setupChannel(null, binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        activity = null;
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        setActivityBinding(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        setActivityBinding(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        setActivityBinding(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        setActivityBinding(null);
    }

    public final void setupChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        channel = new MethodChannel(messenger, "com.belribex.commons/permission_requester");
        channel.setMethodCallHandler(this);
    }

    public final void setActivityBinding(ActivityPluginBinding binding) {
        // The old listener is removed only when the binding really changes, an old binding exists
        // and the previous activity is an ActivityHost. This is the same condition under which the
        // listener is added below.
        if (activityBinding != binding) {
            if (activity != null && activity instanceof ActivityHost
                    && activityBinding != null) {
                activityBinding.removeRequestPermissionsResultListener(this);
            }
        }
        activityBinding = binding;
        // The activity is always derived from the binding, so a null binding on detach also clears
        // it.
        activity = activityBinding != null ? activityBinding.getActivity() : null;
        if (activityBinding != null && activity instanceof ActivityHost) {
            activityBinding.addRequestPermissionsResultListener(this);
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "checkPermission":
                List<String> permissions = null;
                try {
                    permissions = call.argument("permissions");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A missing or wrongly typed list is answered with null instead of an error.
                if (permissions == null) {
                    result.success(null);
                    return;
                }
                // Replies with the denied permissions as Dart names, one entry per name even when,
                // for example, both storage permissions are denied.
                result.success(checkPermissions(toAndroidPermissions(permissions)));
                break;
            case "requestPermission":
                List<String> deniedPermissions = null;
                try {
                    deniedPermissions = call.argument("deniedPermissions");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (deniedPermissions == null) {
                    result.success(null);
                    return;
                }
                // Dart names are mapped before duplicates are removed. Sending location twice
                // therefore requests ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION once each,
                // and unknown names add nothing.
                List<String> requestPerms = removeDuplicates(toAndroidPermissions(deniedPermissions));
                // 10001 fits within the low 16 bits kept by onRequestPermissionsResult when it
                // forwards the result.
                short requestCode = 10001;
                requestPermissions(result, requestCode, requestPerms.toArray(new String[requestPerms.size()]));
                break;
            case "startPermManagement":
                // Replies as soon as the screen is opened, without waiting for the user to return.
                PermissionUtils.openPermissionManager(activity, false);
                result.success(null);
                break;
            case "currentUserNotificationSettings":
                // Replies with whatever NotificationHelper reports for the current activity.
                result.success(NotificationHelper.areNotificationsEnabled(activity));
                break;
            case "startNotificationSetting":
                NotificationHelper.openNotificationSettings(activity);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Asks PermissionRequester which of the given manifest permissions are denied and maps them
     * back to Dart names. Pairs such as the read and write storage permissions collapse into one
     * name, and a permission with no mapping comes back as an empty string.
     */
    public final List<String> checkPermissions(List<String> permissions) {
        List<String> deniedPermissions = PermissionRequester.getDeniedPermissions(activity, permissions.toArray(new String[permissions.size()]));
        List<String> result = new ArrayList<>();
        for (String s : deniedPermissions) {
            String k = toFlutterPermission(s);
            if (!result.contains(k)) {
                result.add(k);
            }
        }
        return result;
    }

    /**
     * Collects one status per requested permission and replies once the number of reported
     * permissions equals the number requested. Grants and denials can arrive in separate
     * callbacks, so both add to one counter, held in a one-element array because a captured local
     * must be effectively final. The map is keyed by Dart name, so two permissions behind one name
     * share a key.
     */
    public final void requestPermissions(MethodChannel.Result result, short requestCode, final String ...permissions) {
        final Map<String, String> permissionResults = new HashMap<>();
        final int[] grantedCount = {0};
        PermissionRequester permissionRequest = PermissionRequester.getInstance((ActivityHost) activity);
        permissionRequest.setRequestCode(requestCode);
        permissionRequest.setPermissions(permissions);
        permissionRequest.setCallback(new PermissionRequester.PermissionResultCallback() {
            @Override
            public void onGranted(List<String> grantedPermissions) {
                // An empty list returns before touching the counter, so it cannot trigger a reply.
                if (grantedPermissions.isEmpty()) {
                    return;
                }
                for (String s : grantedPermissions) {
                    grantedCount[0] = grantedCount[0] + 1;
                    permissionResults.put(toFlutterPermission(s), "granted");
                }
                if (permissions.length == grantedCount[0]) {
                    result.success(permissionResults);
                }
            }

            @Override
            public void onDenied(List<Pair<String, Boolean>> deniedPermissions) {
                if (deniedPermissions != null) {
                    for (Pair<String, Boolean> pair : deniedPermissions) {
                        // A true second value is reported as alwaysDenied and a false one as
                        // denied. Both add to the same counter as grants.
                        if (pair.second) {
                            grantedCount[0] = grantedCount[0] + 1;
                            permissionResults.put(toFlutterPermission(pair.first), "alwaysDenied");
                        } else {
                            grantedCount[0] = grantedCount[0] + 1;
                            permissionResults.put(toFlutterPermission(pair.first), "denied");
                        }
                    }

                }
                // Example: location requests two permissions. If onGranted reports FINE, the count
                // is 1 and location is granted. If onDenied then reports COARSE, the count reaches
                // 2 and the reply is location: denied, because the later report overwrites the
                // key.
                if (permissions.length == grantedCount[0]) {
                    result.success(permissionResults);
                }
            }
        });
        permissionRequest.request();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without an ActivityHost there are no permission fragments to reach, so nothing is
        // forwarded.
        if (!(activity instanceof ActivityHost)) {
            return false;
        }

        // Forward the result, with the request code reduced to its low 16 bits, to the permission fragments.
        for (Fragment f : ((ActivityHost) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof PermissionRequester.PermissionFragment) {
                // Fragments are matched by type, so every PermissionFragment present receives the
                // result, not only the one that used this request code.
                f.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
            }
        }

        // Reports the result as not consumed, even after forwarding it.
        return false;
    }

    /**
     * Drops nulls and empty strings, such as the names toFlutterPermission gives unmapped
     * permissions, and keeps the order in which entries are first seen.
     */
    public final List<String> removeDuplicates(List<String> permissions) {
        List<String> result = new ArrayList<>();
        for (String p : permissions) {
            if (p != null) {
                if (!"".equals(p) && !result.contains(p)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /**
     * Unrecognised Dart names are skipped. Storage maps to both read and write from Jelly Bean on,
     * and to write alone before it, since READ_EXTERNAL_STORAGE was added in API 16.
     */
    public final List<String> toAndroidPermissions(List<String> permissions) {
        List<String> result = new ArrayList<>();
        for (String p : permissions) {
            if ("readWriteExternalStorage".equals(p)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else if ("camera".equals(p)) {
                result.add(Manifest.permission.CAMERA);
            } else if ("microPhone".equals(p)) {
                result.add(Manifest.permission.RECORD_AUDIO);
            } else if ("location".equals(p)) {
                result.add(Manifest.permission.ACCESS_FINE_LOCATION);
                result.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        return result;
    }

    /**
     * Inverse of toAndroidPermissions, many-to-one. Any other permission maps to an empty string.
     */
    public final String toFlutterPermission(String androidPermission) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(androidPermission)
                || Manifest.permission.READ_EXTERNAL_STORAGE.equals(androidPermission)) {
            return "readWriteExternalStorage";
        } else if (Manifest.permission.CAMERA.equals(androidPermission)) {
            return "camera";
        } else if (Manifest.permission.RECORD_AUDIO.equals(androidPermission)) {
            return "microPhone";
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(androidPermission)
                || Manifest.permission.ACCESS_COARSE_LOCATION.equals(androidPermission)) {
            return "location";
        }
        return "";
    }
}
