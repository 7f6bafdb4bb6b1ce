/*
 * Bridges a Flutter method channel to the analytics SDK's UMConfigure and MobclickAgent calls for
 * SDK start-up, page timing and event counting. The embedding attaches the plugin through its
 * FlutterPlugin callbacks. onAttachedToEngine calls setup, which stores the application context
 * and installs this object as the channel handler, and onDetachedFromEngine clears both. Every SDK
 * call uses the stored applicationContext, so the channel methods only work between attach and
 * detach, and nothing here makes init run before the page and event methods.
 */
package flutter.umeng;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class UmengAnalyticsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel;
    public Context applicationContext;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        setup(binding.getApplicationContext(), binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        applicationContext = null;

        // Clearing the handler before dropping the channel stops further calls from reaching this
        // instance once its context is gone.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    /**
     * Public, so a caller can also wire the plugin with a context and messenger outside
     * onAttachedToEngine. The context is stored before the handler is set, so the first incoming
     * call already sees it.
     */
    public final void setup(Context applicationContext, BinaryMessenger messenger) {
        this.applicationContext = applicationContext;

        channel = new MethodChannel(messenger, "com.belribex/umeng_analytics");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "init": {
                String appKey = call.argument("appKey");
                String channelId = call.argument("channel");
                Boolean argLog = call.argument("logEnable");
                // A missing logEnable argument arrives as null and is treated as false.
                boolean isLog = argLog == null ? false : argLog.booleanValue();

                initSdk(appKey, channelId, isLog);
                result.success(null);
                break;
            }
            case "beginPageView": {
                beginPageView(call, result);
                break;
            }
            case "endPageView": {
                endPageView(call, result);
                break;
            }
            case "eventCounts": {
                logEvent(call, result);
                break;
            }
            default: {
                result.notImplemented();
            }
        }
    }

    /**
     * Logging is set before init so the setting already applies during start-up. The SDK is then
     * started with the channel's appKey and channel id, and page collection is switched to
     * automatic mode.
     */
    public final void initSdk(String appKey, String channelId, boolean isLog){
        //Log
        UMConfigure.setLogEnabled(isLog);
        //初始化sdk
        UMConfigure.init(applicationContext, appKey, channelId, 1, null);
        //统计页面
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /**
     * Pairs the page start with onResume on the application context and takes the page name from
     * the "name" argument.
     */
    public final void beginPageView(MethodCall call, MethodChannel.Result result){
        String name = call.argument("name");
        MobclickAgent.onPageStart(name);
        MobclickAgent.onResume(applicationContext);

        result.success(null);
    }

    /**
     * Takes the page name from the "id" argument, not "name", so Dart must send under "id" the
     * same value it sent to beginPageView for this call to close that page.
     */
    public final void endPageView(MethodCall call, MethodChannel.Result result){
        String id = call.argument("id");
        MobclickAgent.onPageEnd(id);
        MobclickAgent.onPause(applicationContext);

        result.success(null);
    }

    public final void logEvent(MethodCall call, MethodChannel.Result result){
        String eventId = call.argument("eventId");
        Map<String, String> eventMap = call.argument("map");
        String eventText = call.argument("label");

        // The attribute map takes priority over the label: if both are sent only the map is
        // recorded, and if neither is sent the event is counted with just its id.
        if (eventMap != null){
            MobclickAgent.onEvent(applicationContext, eventId, eventMap);
        }else if (eventText != null){
            MobclickAgent.onEvent(applicationContext, eventId, eventText);
        }else{
            MobclickAgent.onEvent(applicationContext, eventId);
        }

        result.success(null);
    }
}
