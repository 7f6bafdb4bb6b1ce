// Stand-in for Flutter's DartExecutor (the Flutter engine is a host program that no registry
// serves): the engine's messenger. It routes method calls by channel name between Dart (the example
// or a test, through the two Dart-side methods) and the platform handlers, both ways, on the main
// thread as Flutter does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        onMainThread(() -> deliver(dartHandlers.get(channel), call, result));
    }

    /** Dart side: handles the calls that the platform sends on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart side: calls a platform handler; a channel without one answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        onMainThread(() -> deliver(platformHandlers.get(channel), new MethodCall(method, arguments), result));
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result != null ? result : new MethodChannel.Result() {
            @Override
            public void success(Object value) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        };
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
