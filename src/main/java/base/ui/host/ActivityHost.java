/*
 * Sets up the Flutter engine for the app's activity. After the default setup, it adds the app's
 * plug-in objects to the engine's plug-in registry. It then hands two registrars a Registrar view
 * of the engine so that they can add their channels too. All of this happens inside
 * configureFlutterEngine, each time the activity configures an engine.
 */
package base.ui.host;

import app.plugins.ImagePlugin;
import app.plugins.MarketPlugin;
import app.plugins.PermissionPlugin;
import app.plugins.PhotoPlugin;
import c.e.f.e.SharePlugin;
import camera.ImagingPlugin;
import devconfig.DevConfigPlugin;
import flutter.sign.SignPluginRegistrar;
import flutter.umeng.UmengAnalyticsPlugin;
import flutter.wfutil.WfUtilPluginRegistrar;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The app's activity: registers every plug-in when the engine is configured.
 */
public class ActivityHost extends FlutterFragmentActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The default setup runs first, before the app's own plug-ins are added.
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new DevConfigPlugin());
        flutterEngine.getPlugins().add(new MarketPlugin());
        flutterEngine.getPlugins().add(new ImagePlugin());
        flutterEngine.getPlugins().add(new PermissionPlugin());
        flutterEngine.getPlugins().add(new PhotoPlugin());
        flutterEngine.getPlugins().add(new SharePlugin());
        flutterEngine.getPlugins().add(new ImagingPlugin());
        flutterEngine.getPlugins().add(new UmengAnalyticsPlugin());
        // The v1 registrars register their channels on the engine's messenger.
        PluginRegistry.Registrar registrar = flutterEngine::getDartExecutor;
        SignPluginRegistrar.register(registrar);
        WfUtilPluginRegistrar.register(registrar);
    }
}
