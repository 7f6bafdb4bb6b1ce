/*
 * Makes one call on each of several channels and prints each reply, asserting nothing, so a run
 * shows what each host plugin answers for plain input.
 */
package example;

import android.graphics.Bitmap;

import base.ui.host.Dart;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: ActivityHost under Robolectric, with this class playing the Dart side. It calls a
 * few channel methods and prints the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static void print(String what, Object reply) {
        System.out.println(what + " -> " + reply);
    }

    @Test
    public void run() {
        // setDevConfig is static, so the value holds for the Dart instance made next and
        // getDevConfig should print 1.
        devconfig.DevConfigPlugin.setDevConfig(1);
        Dart dart = new Dart();
        print("getDevConfig", dart.call("com.belribex/flutter_dev", "getDevConfig", null));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 320x200 bitmap compressed to PNG at quality 100 gives a real image for both
        // image calls to read.
        Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        print("decodeImageInfo", dart.call("com.belribex.commons/image", "decodeImageInfo",
                Dart.map("byteData", png.toByteArray())));
        print("checkPermission", dart.call("com.belribex.commons/permission_requester", "checkPermission",
                Dart.map("permissions", java.util.Arrays.asList("camera", "location"))));
        print("checkInstall WeChat", dart.call("com.belribex/share_helper", "checkInstall", Dart.map("platform", 3)));
        print("getImageSize", dart.call("com.belribex.wg/core", "getImageSize", Dart.map("imageByte", png.toByteArray())));
        // getApiSign takes the app key, HTTP method, path and content type; with no headers,
        // queries or contents given, those fields are absent from the request.
        print("getApiSign", dart.call("com.belribex.util/ApiHelper", "getApiSign", Dart.map("appKey", "demo",
                "httpMethod", "GET", "path", "/v1/photos", "contentType", "application/x-www-form-urlencoded")));
        print("toMarket", dart.call("com.belribex.commons/market", "toMarket", null));
    }
}
