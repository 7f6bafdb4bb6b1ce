// Stand-in for the Weibo SDK's WbSdk (the SDK is not served).
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static AuthInfo authInfo;

    public static boolean isWbInstall(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void install(Context context, AuthInfo authInfo) {
        WbSdk.authInfo = authInfo;
    }
}
