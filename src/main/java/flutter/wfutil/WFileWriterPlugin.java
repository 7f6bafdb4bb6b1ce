/*
 * Serves a Flutter method channel that builds output files through WFileWriter, keeping one writer
 * for each wfId chosen by the caller. Callers add folders, files or raw bytes under chunk parent
 * paths with the put methods, then call finish with an output path. The same wfId must be used
 * throughout so every call reaches the same writer. reset calls the writer's reset and keeps it
 * registered, while release drops the map entry.
 */
package flutter.wfutil;

import com.google.android.sdk.WFileWriter;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WFileWriterPlugin implements MethodChannel.MethodCallHandler {

    /**
     * A null wfId is a valid key here, so calls without an id share one writer.
     */
    public final Map<String, WFileWriter> writers = new HashMap<>();

    public final WFileWriter getWriter(String wfId) {
        if (!writers.containsKey(wfId)) {
            WFileWriter writer = new WFileWriter();
            writers.put(wfId, writer);
        }
        return writers.get(wfId);
    }

    public static void register(PluginRegistry.Registrar registrar) {
        final MethodChannel channel =
                new MethodChannel(registrar.messenger(), "com.belribex.wfutil/wf_writer");
        channel.setMethodCallHandler(new WFileWriterPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // 从请求里面获取唯一Id
        String wfId = call.argument("wfId");
        // Created before the switch, so even release or an unknown method name creates a writer
        // for an id not seen yet.
        WFileWriter writer = getWriter(wfId);
        switch (call.method) {
            case "putFolder": {
                final String parentPath = call.argument("chunkParentPath");
                final String folderPath = call.argument("input");
                final Boolean skipInputTopFolder = call.argument("skipInputTopFolder");
                // A missing skipInputTopFolder is treated as false, and the result of each put
                // method goes back to Dart unchanged.
                result.success(writer.putFolder(parentPath, folderPath, skipInputTopFolder != null ? skipInputTopFolder : false));
                break;
            }
            case "putFile": {
                final String parentPath = call.argument("chunkParentPath");
                final String filePath = call.argument("input");
                result.success(writer.putFile(parentPath, filePath));
                break;
            }

            case "putData": {
                final String parentPath = call.argument("chunkParentPath");
                final String name = call.argument("chunkName");
                final byte[] data = call.argument("input");
                result.success(writer.putData(parentPath, name, data));
                break;
            }
            case "finish": {
                final String savePath = call.argument("output");
                try {
                    // An IOException while finishing prints its stack trace and is reported to
                    // Dart as null.
                    result.success(writer.finish(savePath));
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(null);
                }
                break;
            }
            case "reset": {
                writer.reset();
                result.success(null);
                break;
            }
            case "release": {
                // Removes the entry without calling reset, so a later call with this wfId gets a
                // fresh writer.
                writers.remove(wfId);
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
