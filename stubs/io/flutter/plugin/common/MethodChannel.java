// Stand-in for Flutter's MethodChannel (the Flutter engine is a host program that no registry
// serves): a named channel over a BinaryMessenger, both ways.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * As in Flutter, a call may be answered once (a second reply throws IllegalStateException), and
     * a handler that throws answers an error.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (call, result) -> {
            Result once = new Once(result);
            try {
                handler.onMethodCall(call, once);
            } catch (RuntimeException e) {
                once.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // The arguments reach the receiver as the same object, with no codec in between.
        messenger.send(name, new MethodCall(method, arguments), callback);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private static class Once implements Result {
        private final Result result;
        private boolean replied;

        Once(Result result) {
            this.result = result;
        }

        private void reply() {
            if (replied) {
                throw new IllegalStateException("Reply already submitted");
            }
            replied = true;
        }

        @Override
        public void success(Object value) {
            reply();
            // The value reaches the caller unencoded, so types that Flutter's standard codec would
            // reject with IllegalArgumentException get through here.
            result.success(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply();
            result.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            reply();
            result.notImplemented();
        }
    }
}
