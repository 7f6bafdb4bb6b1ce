/*
 * Opens an app-store page for the host app when Dart calls toMarket, passing MarketHelper the
 * current Activity's package name and MarketHelper.marketType. At most one channel result is held
 * at a time. Each incoming call first completes any held result with false, and sendResult clears
 * the field after replying, so no result is answered twice through it. The Activity reference
 * follows the ActivityAware callbacks and is null while detached.
 */
package app.plugins;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.screenshot.MarketHelper;

public class MarketPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    public MethodChannel channel;
    /**
     * Holds the Result of the latest call until sendResult answers it, and is null once answered.
     */
    public MethodChannel.Result pendingResult;
    public Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The activity is null here and is filled in later by onAttachedToActivity.
        setupChannel(null, binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        activity = null;
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    public final void setupChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        channel = new MethodChannel(messenger, "com.belribex.commons/market");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Any call still waiting for an answer is completed with false first.
        sendResult(false);
        pendingResult = result;
        // Other method names get no immediate reply. Their result stays pending until the next
        // call completes it with false.
        if ("toMarket".equals(call.method)) {
            // Needs an attached activity, because getPackageName is called on it directly.
            MarketHelper.openMarket(activity, activity.getPackageName(), MarketHelper.marketType, new MarketHelper.MarketCallback() {
                @Override
                public void onComplete() {
                    sendResult(false);
                }
            });
            // Whichever of this line and the callback's sendResult(false) runs first answers the
            // call. The other one then finds pendingResult null.
            sendResult(true);
        }
    }

    /**
     * Replies only when a result is pending. Clearing the field afterwards makes repeated calls do
     * nothing.
     */
    public final void sendResult(Object result) {
        if (pendingResult != null) {
            pendingResult.success(result);
        }
        pendingResult = null;
    }
}
