/*
 * Wires the API-signing method channel into a plugin registrar by handing the registrar to
 * ApiHelperPlugin's static register.
 */
package flutter.sign;

import flutter.sign.helper.ApiHelperPlugin;

import io.flutter.plugin.common.PluginRegistry;

public class SignPluginRegistrar {

    public static void register(PluginRegistry.Registrar registrar) {
        ApiHelperPlugin.register(registrar);
    }

}
