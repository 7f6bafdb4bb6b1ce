/*
 * Wires the plugin into a Flutter engine. The engine binding is kept on attach, and each activity
 * attach creates the core, camera and image channels with fresh handlers bound to that activity,
 * so onAttachedToEngine must run before any activity attach. A reattach after a configuration
 * change repeats that setup and replaces the earlier handlers, while detaching from the activity
 * leaves them registered.
 */
package camera;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

public class ImagingPlugin implements FlutterPlugin, ActivityAware {
    public FlutterPluginBinding flutterBinding;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.flutterBinding = binding;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        this.flutterBinding = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The engine's renderer serves as the texture registry for preview textures.
        final MethodChannel channel = new MethodChannel(flutterBinding.getFlutterEngine().getDartExecutor(), "com.belribex.wg/core");
        channel.setMethodCallHandler(new CoreChannelHandler(binding.getActivity(), flutterBinding.getFlutterEngine().getRenderer(), channel));

        final MethodChannel cameraChannel = new MethodChannel(flutterBinding.getFlutterEngine().getDartExecutor(), "com.belribex.wg/flutter_camera");
        cameraChannel.setMethodCallHandler(new CameraChannelHandler(binding.getActivity(), cameraChannel));

        ImageFilterHandler.register(flutterBinding, binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {

    }
}
