// Stand-in for the QQ open SDK's Tencent (the SDK is not served; the names are the ones the files
// use). QQ is another program: a share starts QQ's share activity for a result, with the bundle as
// extras, and the result that QQ sends back becomes the listener's call.
package c.d.e;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    /** Extras of QQ's result: "result" is "complete" or "error"; then "response", or "errorCode" and "errorMessage". */
    public static final String EXTRA_RESULT = "result";

    public final String appId;

    public Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Activity activity) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "shareToQQ", REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "shareToQzone", REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String action, int requestCode) {
        Intent intent = new Intent(QQ_PACKAGE + ".action." + action);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("appid", appId);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** Turns QQ's activity result into the listener's call; false for another request. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if ("complete".equals(data.getStringExtra(EXTRA_RESULT))) {
            listener.onComplete(data.getStringExtra("response"));
        } else {
            listener.onError(new UiError(data.getIntExtra("errorCode", -1), data.getStringExtra("errorMessage"), null));
        }
        return true;
    }
}
