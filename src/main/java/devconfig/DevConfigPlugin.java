/*
 * Exposes one static integer to Dart over a method channel. Native code sets it with setDevConfig,
 * and Dart reads it with "getDevConfig". Any other method answers notImplemented. Because the
 * field is static, the new handler instance created on attach sees the same value.
 */
package devconfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DevConfigPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static int devConfig = 0;

    public static void setDevConfig(int i) {
        devConfig = i;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // 创建通道
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "com.belribex/flutter_dev");
        // 设置处理器
        channel.setMethodCallHandler(new DevConfigPlugin());
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals("getDevConfig")) {    // 检测方法名是否能对上
            result.success(devConfig);
            return;
        }
        result.notImplemented();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
