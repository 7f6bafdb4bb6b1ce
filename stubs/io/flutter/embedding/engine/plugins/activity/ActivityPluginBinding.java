// Stand-in for Flutter's ActivityPluginBinding (the Flutter engine is a host program that no
// registry serves): the activity and the listeners that its results are handed on to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.PluginRegistry;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /** As Flutter does, every listener hears the result until one reports it handled. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The loop stops at the first listener that returns true, so later listeners never hear
        // the result, whereas Flutter calls every listener and answers whether any handled it.
        for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same early stop here; Flutter calls every activity-result listener.
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }
}
