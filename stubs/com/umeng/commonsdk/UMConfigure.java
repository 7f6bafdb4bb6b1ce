// Stand-in for Umeng's UMConfigure (the Umeng SDK is not served and its server can't be had): keeps
// what it is given in Android's log, under the tag "Umeng".
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("Umeng", "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType + " log=" + logEnabled);
    }
}
