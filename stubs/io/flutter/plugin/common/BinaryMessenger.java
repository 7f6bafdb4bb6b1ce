// Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host program that no registry
// serves). Method calls pass as objects, with no codec in between.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the platform handler of a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform to Dart; the reply comes back through result. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
