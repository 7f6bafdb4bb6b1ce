// Stand-in for the Weibo SDK's WbShareHandler (the SDK is not served). Weibo is another program: a
// share starts Weibo's share activity for a result, and the result that Weibo sends back becomes
// the callback's call.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    public static final int REQUEST_SHARE = 765;
    /** Extra of Weibo's result: 0 success, 1 cancel, anything else failure. */
    public static final String EXTRA_ERRCODE = "_weibo_resp_errcode";

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = WbSdk.authInfo != null;
        return registered;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Intent intent = new Intent("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY");
        intent.setPackage(WbSdk.WEIBO_PACKAGE);
        intent.putExtra("_weibo_appKey", registered ? WbSdk.authInfo.appKey : null);
        if (message.imageObject != null) {
            intent.putExtra("_weibo_message_image_path", message.imageObject.imagePath);
        }
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (data == null) {
            callback.onWbShareCancel();
            return;
        }
        int errcode = data.getIntExtra(EXTRA_ERRCODE, -1);
        if (errcode == 0) {
            callback.onWbShareSuccess();
        } else if (errcode == 1) {
            callback.onWbShareCancel();
        } else {
            callback.onWbShareFail();
        }
    }
}
