// Stand-in for Flutter's io.flutter.Log (the Flutter engine is a host program that no registry
// serves): hands on to Android's log.
package io.flutter;

public class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
