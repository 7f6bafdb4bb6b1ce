/*
 * Robolectric tests of the permission channel, which uses Dart names such as camera and microPhone
 * rather than Android permission strings. They cover which names are still denied, how a request's
 * results map to granted, denied and alwaysDenied, the immediate answer when everything is already
 * granted, and the settings pages.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import base.ui.host.Dart;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    static final String CHANNEL = "com.belribex.commons/permission_requester";

    @Test
    public void checkPermissionAnswersTheDartNamesOfTheDeniedOnes() {
        Dart dart = new Dart();
        // Only CAMERA is granted, so of the two names only readWriteExternalStorage comes back.
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(Arrays.asList("readWriteExternalStorage"), dart.call(CHANNEL, "checkPermission",
                Dart.map("permissions", Arrays.asList("camera", "readWriteExternalStorage"))).value);
    }

    @Test
    public void requestPermissionMapsGrantedDeniedAndAlwaysDenied() {
        Dart dart = new Dart();
        // After denial, RECORD_AUDIO will still show a rationale. That is what separates denied
        // from alwaysDenied in the results below.
        shadowOf(dart.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // send returns before the reply arrives, unlike call, so the test can answer the system
        // request first.
        Dart.Reply reply = dart.send(CHANNEL, "requestPermission",
                Dart.map("deniedPermissions", Arrays.asList("camera", "microPhone", "location")));
        ShadowActivity.PermissionsRequest asked = shadowOf(dart.activity).getLastRequestedPermission();
        // The plugin asks with request code 10001, and the result is fed back with that same code.
        assertEquals(10001, asked.requestCode);
        // Not done yet: the reply is held until the permission result comes in.
        assertFalse(reply.done);
        int denied = PackageManager.PERMISSION_DENIED;
        // The system's answer: camera granted, microphone and location denied; only the microphone
        // would still show a rationale.
        dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, denied, denied, denied});
        // Dart.await waits for the reply that the result callback completes.
        Map<?, ?> results = (Map<?, ?>) Dart.await(reply).value;
        assertEquals("granted", results.get("camera"));
        assertEquals("denied", results.get("microPhone"));
        // Location was denied and shows no rationale, so it counts as alwaysDenied.
        assertEquals("alwaysDenied", results.get("location"));
        // No fragment is left in the activity once the result has been delivered.
        assertTrue(dart.activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestOfGrantedPermissionsAnswersAtOnceAndNullWithoutList() {
        Dart dart = new Dart();
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // When every asked permission is already granted, the reply comes at once and the system
        // is not asked.
        assertEquals(Collections.singletonMap("camera", "granted"), dart.call(CHANNEL, "requestPermission",
                Dart.map("deniedPermissions", Arrays.asList("camera"))).value);
        assertNull(shadowOf(dart.activity).getLastRequestedPermission());
        // Without a deniedPermissions list the answer is null.
        assertNull(dart.call(CHANNEL, "requestPermission", null).value);
    }

    @Test
    public void opensSettingsPagesAndReadsNotificationSetting() {
        Dart dart = new Dart();
        // Notifications are turned off, so currentUserNotificationSettings answers false.
        shadowOf(dart.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, dart.call(CHANNEL, "currentUserNotificationSettings", null).value);

        dart.call(CHANNEL, "startPermManagement", null);
        Intent settings = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page is addressed by a package: URI for this app.
        assertEquals("package:com.belribex.app", settings.getDataString());

        dart.call(CHANNEL, "startNotificationSetting", null);
        Intent notifications = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // The notification page takes the package as an extra, not as a URI.
        assertEquals("com.belribex.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
