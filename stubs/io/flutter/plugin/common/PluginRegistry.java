// Stand-in for Flutter's PluginRegistry (the Flutter engine is a host program that no registry
// serves): the v1 Registrar and the activity listeners, called members only.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
