// Stand-in for Flutter's FlutterEngine (the Flutter engine is a host program that no registry
// serves): its DartExecutor, its renderer and the plug-in registry, which attaches plug-ins to the
// engine and to the activity and hands activity results on to them.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        // Flutter's constructor registers the app's generated plug-ins by default; this one starts
        // with no plug-ins.
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public void destroy() {
        plugins.removeAll();
    }

    public static class Plugins {
        private final FlutterPlugin.FlutterPluginBinding pluginBinding;
        private final List<FlutterPlugin> plugins = new ArrayList<>();
        private ActivityPluginBinding activityBinding;

        Plugins(FlutterPlugin.FlutterPluginBinding pluginBinding) {
            this.pluginBinding = pluginBinding;
        }

        public void add(FlutterPlugin plugin) {
            // A plug-in whose class was already added is added and attached again, whereas Flutter
            // logs a warning and skips it.
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public void attachToActivity(Activity activity) {
            activityBinding = new ActivityPluginBinding(activity);
            for (FlutterPlugin plugin : plugins) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        public void detachFromActivity() {
            for (FlutterPlugin plugin : plugins) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            activityBinding = null;
        }

        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            return activityBinding != null && activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
        }

        void removeAll() {
            for (FlutterPlugin plugin : plugins) {
                // Only onDetachedFromEngine is called here; Flutter first calls
                // onDetachedFromActivity on ActivityAware plug-ins while an activity is attached.
                plugin.onDetachedFromEngine(pluginBinding);
            }
            plugins.clear();
        }
    }
}
