/*
 * Registers both the file reader and the file writer channels on one registrar, the reader first.
 */
package flutter.wfutil;

import io.flutter.plugin.common.PluginRegistry;

public class WfUtilPluginRegistrar {

    public static void register(PluginRegistry.Registrar registrar) {
        WFileReaderPlugin.register(registrar);
        WFileWriterPlugin.register(registrar);
    }

}
