// Stand-in for Umeng's MobclickAgent (the Umeng SDK is not served and its server can't be had):
// keeps what it is given in Android's log, under the tag "Umeng".
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    private static void log(String message) {
        Log.i("Umeng", message);
    }

    public static void setPageCollectionMode(PageMode mode) {
        log("pageCollectionMode " + mode);
    }

    public static void onPageStart(String page) {
        log("pageStart " + page);
    }

    public static void onPageEnd(String page) {
        log("pageEnd " + page);
    }

    public static void onResume(Context context) {
        log("resume");
    }

    public static void onPause(Context context) {
        log("pause");
    }

    public static void onEvent(Context context, String eventId) {
        log("event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("event " + eventId + " label=" + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        log("event " + eventId + " " + new TreeMap<>(attributes));
    }
}
