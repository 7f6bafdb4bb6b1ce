/*
 * Serves a Flutter method channel that reads files through WFileParser, keeping one parser for
 * each wfId chosen by the caller. Each call first looks up or creates the parser for its wfId, so
 * calls with the same id share state: the data source set by one call is what later version, list
 * and load calls read. list turns the chunks under a parent path into a JSON array string, and
 * reset and release manage each parser's lifetime. The map lives on the single handler instance
 * that register creates, so parsers persist across calls.
 */
package flutter.wfutil;

import com.google.android.sdk.WFileParser;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFileReaderPlugin implements MethodChannel.MethodCallHandler {

    /**
     * Keyed by the wfId argument. A null wfId is a valid HashMap key, so all calls without an id
     * share one parser.
     */
    public final Map<String, WFileParser> readers = new HashMap<>();

    /**
     * Creates a parser the first time an id is seen, and later calls with the same id get that
     * same instance.
     */
    public final WFileParser getReader(String wfId) {
        if (!readers.containsKey(wfId)) {
            WFileParser reader = new WFileParser();
            readers.put(wfId, reader);
        }
        return readers.get(wfId);
    }

    public static void register(PluginRegistry.Registrar registrar) {
        final MethodChannel channel =
                new MethodChannel(registrar.messenger(), "com.belribex.wfutil/wf_reader");
        channel.setMethodCallHandler(new WFileReaderPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // 从请求里面获取唯一Id
        String wfId = call.argument("wfId");
        // Runs before the switch, so every method, even release or an unknown method name, creates
        // a parser for an id it has not seen yet.
        WFileParser reader = getReader(wfId);
        switch (call.method) {
            case "setDataSource": {
                final String filePath = call.argument("wfPath");

                try {
                    // A failed read prints its stack trace and answers false instead of a channel
                    // error.
                    reader.setDataSource(filePath);
                    result.success(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(false);
                }

                break;
            }
            case "setDataSourceWithWFData": {
                final byte[] wfData = call.argument("wfData");
                try {
                    reader.setDataSource(wfData);
                    result.success(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(false);
                }
                break;
            }
            case "version": {
                result.success(reader.version());
                break;
            }
            case "list": {
                final String parentPath = call.argument("chunkParentPath");

                try {
                    WFileParser.Chunk[] chunks = reader.list(parentPath);
                    // Each chunk becomes an object with isDir and path, so two chunks give a
                    // string of the form [{"isDir":true,"path":...},{"isDir":false,"path":...}]. A
                    // JSONException yields an empty string, unlike the "[]" returned for a parent
                    // with no chunks.
                    JSONArray fileTree = new JSONArray();
                    for (WFileParser.Chunk chunk : chunks) {
                        JSONObject fileChunk = new JSONObject();
                        fileChunk.put("isDir", chunk.isDir());
                        fileChunk.put("path", chunk.getPath());
                        fileTree.put(fileChunk);
                    }
                    result.success(fileTree.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.success("");
                }

                break;
            }
            case "load": {
                final String path = call.argument("chunkPath");
                result.success(reader.loadDataByPath(path));
                break;
            }
            case "reset": {
                // Calls the parser's release but keeps it in the map, so later calls with this
                // wfId still use the same instance.
                reader.release();
                result.success(null);
                break;
            }
            case "release": {
                // Only removes the map entry, so the next call with this wfId gets a fresh parser
                // from getReader.
                readers.remove(wfId);
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
