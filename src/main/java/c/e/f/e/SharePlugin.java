/*
 * Exposes ShareHelper to Dart over a method channel. checkInstall answers whether a platform's app
 * is present, and share starts a share whose callback answers the Dart call with a map holding
 * "ShareCallBack" set to "success", "error" or "cancel". Activity lifecycle callbacks keep the
 * activity and its result listener current, and create or release the ShareHelper singleton. The
 * platform code from the latest call is kept in a field so that activity results can be routed to
 * the matching SDK.
 */
package c.e.f.e;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class SharePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    public MethodChannel channel;
    public ActivityPluginBinding binding;
    public Activity activity;
    /**
     * Holds the last platform code received from Dart, or -1 when the call omitted it;
     * onActivityResult reads it.
     */
    public Integer platform;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skips routing until a call has set a real platform code.
        if(platform!=null && platform!=-1){
            ShareHelper.getInstance(activity).onActivityResult(platform,requestCode,resultCode,data);
        }
        // Returning false leaves the result unclaimed, so other listeners on the binding still see
        // it.
        return false;
    }

    public final void setupChannel(Activity activity, BinaryMessenger messenger){
        this.activity = activity;
        channel = new MethodChannel(messenger, "com.belribex/share_helper");
        channel.setMethodCallHandler(this);
    }
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding){
        // No activity exists yet at engine attach; onAttachedToActivity fills it in before calls
        // need it.
        setupChannel(null, binding.getFlutterEngine().getDartExecutor());
    }
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.binding = binding;
        activity = binding.getActivity();
        this.binding.addActivityResultListener(this);
        // Creating the helper here registers its WeChat receiver before the first share.
        ShareHelper.getInstance(activity);
    }

    @Override
    public void onDetachedFromActivity() {
        // The listener is removed before binding is cleared, since removal needs the binding.
        binding.removeActivityResultListener(this);
        activity = null;
        binding = null;
        // Releasing the helper unregisters its receiver. A config-change detach does the same, and
        // the reattach builds a helper on the new activity.
        ShareHelper.releaseInstance();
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
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        // A new map is made for each call; the share callback below fills it and sends it when an
        // outcome arrives.
        final Map<String, String> response = new HashMap<>();
        switch(call.method){
            case "checkInstall":
                platform = call.argument("platform");
                if(platform==null)
                    platform = -1;
                // The answer is the string "true" or "false". A missing platform becomes -1, which
                // isAppInstalled reports as false.
                response.put("result", ShareHelper.getInstance(activity).isAppInstalled(platform)? "true" : "false");
                result.success(response);
                break;
            case "share":
                platform = call.argument("platform");
                if(platform==null)
                    platform = -1;
                Integer type = call.argument("type");
                if(type==null)
                    type = -1;
                Map<String, String> params = call.argument("params");
                // Without params nothing is shared, and Dart is answered with an error.
                if(params==null) {
                    response.put("ShareCallBack", "error");
                    result.success(response);
                    return;
                }
                // Missing keys are filled with empty strings so that each key ShareHelper reads is
                // present. This changes the map decoded from the call.
                if (!params.containsKey(ShareHelper.keyContent))
                    params.put(ShareHelper.keyContent, "");
                if (!params.containsKey(ShareHelper.keyAppName))
                    params.put(ShareHelper.keyAppName, "");
                if (!params.containsKey(ShareHelper.keyLogoPath))
                    params.put(ShareHelper.keyLogoPath, "");
                if (!params.containsKey(ShareHelper.keyTitle))
                    params.put(ShareHelper.keyTitle, "");
                if (!params.containsKey(ShareHelper.keyDescription))
                    params.put(ShareHelper.keyDescription, "");
                // Each callback method answers Dart. For platform codes ShareHelper does not
                // dispatch, share calls none of them.
                ShareHelper.getInstance(activity).share(platform,type,params,new ShareCallback(){
                    @Override
                    public void onSuccess() {
                        response.put("ShareCallBack", "success");
                        result.success(response);
                    }
                    @Override
                    public void onError(String errorMsg, String errorDetail) {
                        response.put("ShareCallBack", "error");
                        result.success(response);
                    }
                    @Override
                    public void onCancel() {
                        response.put("ShareCallBack", "cancel");
                        result.success(response);
                    }
                });
                break;
            default:
                result.notImplemented();
        }
    }
}
