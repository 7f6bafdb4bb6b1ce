package com.google.android.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs API requests: a SHA-256 over the app key and the request's canonical form (method, content
 * type, path, the sorted headers, then the sorted queries or multipart fields, or the body's
 * content MD5), in Base64. The same input always gives the same signature.
 */
public class WASSign {

    public static String signForm(String appKey, String httpMethod, String path, Map<String, String> headers, Map<String, String> queries) {
        return sign(appKey, httpMethod, "application/x-www-form-urlencoded", path, headers, canonical(queries, "&"));
    }

    public static String signMultipart(String appKey, String httpMethod, String path, Map<String, String> headers, Map<String, String> multipartBody) {
        return sign(appKey, httpMethod, "multipart/form-data", path, headers, canonical(multipartBody, "&"));
    }

    public static String signBody(String appKey, String httpMethod, String path, Map<String, String> headers, String contentMd5Base64) {
        return sign(appKey, httpMethod, "body", path, headers, contentMd5Base64);
    }

    private static String canonical(Map<String, String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(values).entrySet()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    private static String sign(String appKey, String httpMethod, String contentType, String path, Map<String, String> headers, String payload) {
        String text = appKey + "\n" + httpMethod + "\n" + contentType + "\n" + path + "\n"
                + canonical(headers, "\n") + "\n" + payload;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
