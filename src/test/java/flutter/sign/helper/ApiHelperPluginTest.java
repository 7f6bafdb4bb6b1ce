/*
 * Checks getApiSign, saveWasOrder and loadWasOrder on the ApiHelper channel. The sign test builds
 * one base request and changes one field at a time, collecting the signatures in a set. A change
 * that alters the signature adds a member; one that doesn't leaves the count as it was. So the
 * final size of nine shows which parts each content type signs. The order test saves under a fresh
 * uid and reads it back through a second Dart instance.
 */
package flutter.sign.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import base.ui.host.Dart;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperPluginTest {
    static final String CHANNEL = "com.belribex.util/ApiHelper";

    /**
     * changes are key and value in turn; each pair replaces that key of the base request, and a
     * null value keeps the key with null, so request(type, "contents", null) sends contents as
     * null.
     */
    static Map<String, Object> request(String contentType, Object... changes) {
        Map<String, Object> request = Dart.map("appKey", "key", "httpMethod", "POST", "path", "/v1/items",
                "headers", Dart.map("x-id", 7, "x-none", null), "queries", Dart.map("page", 1),
                "contents", Dart.map("name", "a"), "contentMd5Base64", "bWQ1", "contentType", contentType);
        for (int i = 0; i < changes.length; i += 2) {
            request.put((String) changes[i], changes[i + 1]);
        }
        return request;
    }

    @Test
    public void signsEachContentTypeOverItsOwnPartsAndNullWithoutOne() {
        Dart dart = new Dart();
        String form = (String) dart.call(CHANNEL, "getApiSign", request("application/x-www-form-urlencoded")).value;
        assertNotNull(form);
        // For form-urlencoded, contents is not signed: setting it to null gives the same
        // signature.
        assertEquals(form, dart.call(CHANNEL, "getApiSign", request("application/x-www-form-urlencoded", "contents", null)).value);
        Set<Object> signs = new HashSet<>();
        signs.add(form);
        signs.add(dart.call(CHANNEL, "getApiSign", request("application/x-www-form-urlencoded", "queries", Dart.map("page", 2))).value);
        signs.add(dart.call(CHANNEL, "getApiSign", request("application/x-www-form-urlencoded", "appKey", "other")).value);
        signs.add(dart.call(CHANNEL, "getApiSign", request("application/x-www-form-urlencoded", "path", "/v2")).value);
        signs.add(dart.call(CHANNEL, "getApiSign", request("application/x-www-form-urlencoded", "headers", Dart.map("x-id", 8))).value);
        // Multipart signs differently from form over the same fields, and the next line shows it
        // also signs contents.
        signs.add(dart.call(CHANNEL, "getApiSign", request("multipart/form-data")).value);
        signs.add(dart.call(CHANNEL, "getApiSign", request("multipart/form-data", "contents", Dart.map("name", "b"))).value);
        // Each body type ignores queries, and the four sign alike, so together they add a single
        // member. The count then reaches nine: form, its four changed fields, two multipart
        // signatures, the body types, and a body type with another MD5.
        for (String type : new String[]{"application/json", "application/xml", "application/text", "application/octet-stream"}) {
            Object body = dart.call(CHANNEL, "getApiSign", request(type)).value;
            assertEquals(body, dart.call(CHANNEL, "getApiSign", request(type, "queries", null)).value);
            signs.add(body);
        }
        signs.add(dart.call(CHANNEL, "getApiSign", request("application/json", "contentMd5Base64", "b3RoZXI=")).value);
        // The four body types sign the same parts alike.
        assertEquals(9, signs.size());
        // A null or unlisted content type gives a null signature rather than an error.
        assertNull(dart.call(CHANNEL, "getApiSign", request(null)).value);
        assertNull(dart.call(CHANNEL, "getApiSign", request("text/plain")).value);
    }

    @Test
    public void savedOrdersLoadBackAlsoInANewPluginInstance() {
        Dart dart = new Dart();
        // nanoTime makes the uid new on each run, so no earlier save can answer for it.
        String uid = "user-" + System.nanoTime();
        assertEquals(true, dart.call(CHANNEL, "saveWasOrder", Dart.map("orderInfo", Dart.map("uid", uid, "expiresTime", 1893456000000L))).value);
        // Without orderInfo the save answers false.
        assertEquals(false, dart.call(CHANNEL, "saveWasOrder", Dart.map()).value);
        // A new Dart brings a new plugin instance, so the order must come back from storage rather
        // than from the first instance.
        Map<?, ?> order = (Map<?, ?>) new Dart().call(CHANNEL, "loadWasOrder", Dart.map("uid", uid)).value;
        assertEquals(uid, order.get("uid"));
        assertEquals(1893456000000L, order.get("expiresTime"));
        assertNull(dart.call(CHANNEL, "loadWasOrder", Dart.map("uid", uid + "-unknown")).value);
    }
}
