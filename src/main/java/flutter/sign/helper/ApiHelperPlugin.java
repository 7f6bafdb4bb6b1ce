/*
 * Serves a Flutter method channel that computes request signatures and stores order records
 * through the WASSign and WASOrder classes. For getApiSign, onMethodCall copies the headers,
 * queries and contents argument maps into string-valued maps, then picks one of three signing
 * helpers by the contentType argument. saveWasOrder and loadWasOrder convert between a channel map
 * and a WASOrder.Order. Handled methods report their outcome through result.success, so unsigned
 * content types and storage failures reach Dart as null or false rather than as channel errors;
 * the class holds no fields, so each call stands alone.
 */
package flutter.sign.helper;

import com.google.android.sdk.WASOrder;
import com.google.android.sdk.WASSign;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApiHelperPlugin implements MethodChannel.MethodCallHandler {

    public static void register(PluginRegistry.Registrar registrar) {
        // The channel name must match the one used on the Dart side exactly, and each registration
        // installs a new handler instance.
        final MethodChannel channel =
                new MethodChannel(registrar.messenger(), "com.belribex.util/ApiHelper");
        channel.setMethodCallHandler(new ApiHelperPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method.equals("getApiSign")) {
            String appKey = call.argument("appKey");
            String httpMethod = call.argument("httpMethod");
            String path = call.argument("path");

            // 接受原始 Headers
            Map<String, ?> rawHeaders = call.argument("headers");
            // Values are turned into strings with toString, and null values become empty strings
            // so their keys still reach the signer. For example {"X-Ts": 123, "X-A": null} becomes
            // {"X-Ts": "123", "X-A": ""}, and a missing headers argument gives an empty map.
            Map<String, String> headers = new HashMap<>();
            if (rawHeaders != null) {
                for (String key : rawHeaders.keySet()) {
                    Object item =  rawHeaders.get(key);
                    if (item == null) {
                        headers.put(key, "");
                    } else {
                        headers.put(key, item.toString());
                    }
                }
            }

            // 接受原始 Queries
            Map<String, ?> rawQueries = call.argument("queries");
            // Queries go through the same conversion but are passed on only for form-encoded
            // bodies.
            Map<String, String> queries = new HashMap<>();
            if (rawQueries != null) {
                for (String key : rawQueries.keySet()) {
                    Object item =  rawQueries.get(key);
                    if (item == null) {
                        queries.put(key, "");
                    } else {
                        queries.put(key, item.toString());
                    }
                }
            }

            // 接受原始 Contents
            String contentMD5 = call.argument("contentMd5Base64");
            Map<String, ?> rawContents = call.argument("contents");
            // Contents go through the same conversion but are used only for multipart bodies,
            // where they are passed as the multipart body map.
            Map<String, String> contents = new HashMap<>();
            if (rawContents != null) {
                for (String key : rawContents.keySet()) {
                    Object item =  rawContents.get(key);
                    if (item == null) {
                        contents.put(key, "");
                    } else {
                        contents.put(key, item.toString());
                    }
                }
            }

            // 接受ContentType
            String bodyContentType = call.argument("contentType");
            // Without a contentType no signature is produced, and Dart receives null, the same as
            // for an unrecognized type.
            if (bodyContentType == null) {
                result.success(null);
            } else {
                // Matching is exact and case-sensitive, so a value such as "application/json;
                // charset=utf-8" falls to the default branch and returns null.
                switch (bodyContentType) {
                    case "application/x-www-form-urlencoded":
                        result.success(signForm(appKey, httpMethod, path, headers, queries));
                        break;
                    case "multipart/form-data":
                        result.success(signMultipart(appKey, httpMethod, path, headers, contents));
                        break;
                    case "application/json":
                    case "application/xml":
                    case "application/text":
                    case "application/octet-stream":
                        // These four types sign the Base64 MD5 digest sent as contentMd5Base64
                        // instead of the body itself, and a missing digest is passed on as null.
                        result.success(signBody(appKey, httpMethod, path, headers, contentMD5));
                        break;
                    default:
                        // Other content types are not signed either.
                        result.success(null);
                        break;
                }
            }
        } else if (call.method.equals("saveWasOrder")) {
            saveWasOrder(call, result);
        } else if (call.method.equals("loadWasOrder")) {
            loadWasOrder(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Forwards unchanged to WASSign.signForm, and onMethodCall sends the returned string straight
     * back to Dart.
     */
    public final String signForm(String appKey, String httpMethod, String path, Map<String, String> headers, Map<String, String> queries) {
        return WASSign.signForm(appKey, httpMethod, path, headers, queries);
    }

    public final String signMultipart(String appKey, String httpMethod, String path, Map<String, String> headers, Map<String, String> multipartBody) {
        return WASSign.signMultipart(appKey, httpMethod, path, headers, multipartBody);
    }

    // Content-Type 为 application/json、application/xml、application/text、application/octet-stream 时，传入 Body 的 MD5（Base64 编码）字符串
    public final String signBody(String appKey, String httpMethod, String path, Map<String, String> headers, String contentMd5Base64) {
        return WASSign.signBody(appKey, httpMethod, path, headers, contentMd5Base64);
    }

    /**
     * Expects orderInfo as a map with a String uid and a numeric expiresTime. Answers false when
     * orderInfo is absent or saving throws IOException, and true once WASOrder.save returns.
     */
    public final void saveWasOrder(MethodCall call, MethodChannel.Result result) {
        Map<String, ?> item = call.argument("orderInfo");
        if (item == null) {
            result.success(false);
            return;
        }
        String uid = (String) item.get("uid");
        long expiresTime = 0;
        try {
            // The cast unboxes a Long. When the key is missing, unboxing null throws
            // NullPointerException, which is swallowed, so the order is saved with expiresTime 0.
            expiresTime = (long) item.get("expiresTime");
        } catch (NullPointerException ignored) {
        }
        WASOrder.Order order = new WASOrder.Order(uid, expiresTime);
        try {
            WASOrder.save(order);
            result.success(true);
        } catch (IOException e) {
            result.success(false);
        }
    }

    /**
     * Answers with a map using the same uid and expiresTime keys that saveWasOrder reads, so a
     * saved record round-trips. A missing record and an IOException both give null.
     */
    public final void loadWasOrder(MethodCall call, MethodChannel.Result result) {
        String uid = call.argument("uid");
        try {
            WASOrder.Order order = WASOrder.load(uid);
            if (order == null) {
                result.success(null);
            } else {
                Map<String, Object> item = new HashMap<>();
                item.put("uid", order.getUid());
                item.put("expiresTime", order.getExpiresTime());
                result.success(item);
            }
        } catch (IOException e) {
            result.success(null);
        }
    }
}
