// Stand-in for Flutter's MethodCall (the Flutter engine is a host program that no registry serves).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** A key of a map argument; null without arguments, ClassCastException for any other kind. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }

    public boolean hasArgument(String key) {
        return arguments != null && ((Map<?, ?>) arguments).containsKey(key);
    }
}
