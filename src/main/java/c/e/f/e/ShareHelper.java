/*
 * Shares web pages, images and videos to QQ, QZone, WeChat and Weibo for one activity, through a
 * process-wide singleton, and reports outcomes to the ShareCallback held in a static field. share
 * picks a platform method by code: QQ and QZone go through the Tencent SDK, WeChat through IWXAPI
 * and Weibo through WbShareHandler, while video to QQ uses a plain send intent. QQ and Weibo
 * outcomes come back when the host forwards activity results to onActivityResult. WeChat outcomes
 * reach onLoginResult from the WechatLoginReceiver registered in the constructor. destroy or
 * releaseInstance must run when the activity goes away so that receiver is unregistered.
 */
package c.e.f.e;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import android.support.v4.content.FileProvider;

import c.d.e.IUiListener;
import c.d.e.Tencent;
import c.d.e.UiError;
import c.e.f.AppResources;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.belribex.third_helper.login_helper.util.WechatLoginReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareHelper implements WechatLoginReceiver.LoginListener{
    /**
     * These are the keys the share methods read from the params map; a missing key reads as null.
     */
    public static String keyContent = "share_key_content";
    public static String keyAppName = "share_key_app_name";
    public static String keyLogoPath = "share_key_logo_path";
    public static String keyTitle = "share_key_title";
    public static String keyDescription = "share_key_description";

    public Activity activity;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built helper
     * to other threads.
     */
    public static volatile ShareHelper instance;
    public final WechatLoginReceiver loginReceiver;
    /**
     * Static and overwritten by every share call, so results from an earlier share, including late
     * WeChat results, go to the latest caller's callback.
     */
    public static ShareCallback callback;
    /**
     * Set only by shareToWeibo. onActivityResult needs it to decode Weibo results and skips them
     * while it is null.
     */
    public WbShareHandler weiboHandler;

    /**
     * After release, the next getInstance builds a new helper and registers a new receiver on the
     * activity it is given.
     */
    public static void releaseInstance() {
        if(instance != null) {
            instance.destroy();
            instance = null;
        }
    }

    @Override
    public void onLoginResult(String code, String errorMsg) {
        // A null or empty code is an error. The code itself is passed as errorMsg and the
        // receiver's message as errorDetail.
        if (code == null || "".equals(code)) {
            if (callback != null) {
                callback.onError(code, errorMsg);
            }
        } else {
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * The activity argument is used only when no instance exists. Later calls get the helper bound
     * to the first activity until releaseInstance runs.
     */
    public static ShareHelper getInstance(Activity activity){
        if(instance == null){
            synchronized (ShareHelper.class){
                if(instance == null){
                    instance = new ShareHelper(activity);
                }
            }
        }
        return instance;
    }

    public ShareHelper(Activity activity) {
        this.activity = activity;
        loginReceiver = new WechatLoginReceiver();
        loginReceiver.setLoginListener(this);
        // This registration is paired with the unregister in destroy; a helper dropped without
        // destroy leaves the receiver registered.
        WechatLoginReceiver.register(activity, loginReceiver);
    }

    public final void destroy() {
        if (loginReceiver != null) {
            WechatLoginReceiver.unregister(activity, loginReceiver);
        }
        // The share methods read activity, so they must not be called on a destroyed helper.
        activity = null;
    }

    /**
     * Maps a platform code to an installed-app check: 1 and 2 check one package, 3 and 4 another,
     * and 5 and 7 each check their own. Code 6 asks InstallUtils.isAvailable, and any other code
     * gives false.
     */
    public boolean isAppInstalled(int platform) {
        boolean isInstall = false;
        switch (platform) {
            case 1:
                isInstall = InstallUtils.isInstalled(activity, "com.tencent.mobileqq");
                break;
            case 2:
                isInstall = InstallUtils.isInstalled(activity, "com.tencent.mobileqq");
                break;
            case 3:
                isInstall = InstallUtils.isInstalled(activity, "com.tencent.mm");
                break;
            case 4:
                isInstall = InstallUtils.isInstalled(activity, "com.tencent.mm");
                break;
            case 5:
                isInstall = InstallUtils.isInstalled(activity, "com.ss.android.ugc.aweme");
                break;
            case 6:
                isInstall = InstallUtils.isAvailable(activity);
                break;
            case 7:
                isInstall = InstallUtils.isInstalled(activity, "com.sina.weibo");
                break;
        }
        return isInstall;
    }


    // platform: 1 QQ, 2 QZone, 3 WeChat session, 4 WeChat timeline, 7 Weibo
    // type: 1 web page, 2 image, 3 video
    public void share(int platform, int type, Map<String, String> params
            , ShareCallback callback){
        // Stored before dispatch so that this request's results, which arrive asynchronously, find
        // it. Codes other than 1, 2, 3, 4 and 7 dispatch nothing and leave the callback uncalled
        // here.
        ShareHelper.callback = callback;
        if (platform == 2 || platform == 1) {
            shareToQQ(platform, type, params);
        } else if (platform == 3 || platform == 4) {
            shareToWeChat(platform, type, params);
        } else if (platform == 7) {
            shareToWeibo(platform, type, params);
        }
    }

    public final void shareToQQ(int platform, int type, Map<String, String> params){
        String content = params.get(keyContent);
        String logoPath = params.get(keyLogoPath);
        String appName = params.get(keyAppName);
        String title = params.get(keyTitle);
        String description = params.get(keyDescription);
        // A new Tencent instance is created on every call from the app id resource. The anonymous
        // listener below relays each outcome to the static callback.
        Tencent api = Tencent.createInstance(activity.getString(AppResources.qq_app_id), activity);
        IUiListener listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                callback.onSuccess();
            }

            @Override
            public void onError(UiError e) {
                callback.onError(e.errorMessage, String.valueOf(e.errorCode));
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        };
        Bundle bundle = new Bundle();
        if (type == 1) {
            bundle.putString("targetUrl", content);
            bundle.putString("title", title);
            bundle.putString("summary", description);
            // The logo is attached only if a file exists at logoPath; otherwise the page is shared
            // without a local image.
            File logoFile = new File(logoPath);
            if (logoFile.exists()) {
                bundle.putString("imageLocalUrl", logoFile.getAbsolutePath());
            }
            bundle.putInt("req_type", 1);
            // QZone page shares also go through shareToQQ, with cflag 1 added; every other bundle
            // value is the same for both platforms.
            if (platform == 2) {
                bundle.putInt("cflag", 1);
            }
            api.shareToQQ(activity, bundle, listener);
        } else if (type == 2) {
            // Images to QQ send the local path in imageLocalUrl. Images to QZone send it as a
            // one-element imageUrl list through shareToQzone.
            if (platform == 1) {
                bundle.putString("imageLocalUrl", content);
                bundle.putString("appName", appName);
                bundle.putString("title", title);
                bundle.putInt("req_type", 5);
                api.shareToQQ(activity, bundle, listener);
            } else {
                ArrayList<String> picUrlArray = new ArrayList<>();
                picUrlArray.add(content);
                bundle.putInt("req_type", 3);
                bundle.putString("summary", title);
                bundle.putStringArrayList("imageUrl", picUrlArray);
                api.shareToQzone(activity, bundle, listener);
            }
        } else if (type == 3) {
            // Video bypasses the SDK and the listener by sending a system share intent, so this
            // path never calls the callback.
            shareVideo(activity, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", content);
        }
    }

    public final void shareToWeChat(int platform, int type, Map<String, String> params){
        String content = params.get(keyContent);
        String logoPath = params.get(keyLogoPath);
        String appName = params.get(keyAppName);
        String title = params.get(keyTitle);
        String description = params.get(keyDescription);
        // The WeChat API is created with signature checking enabled and is registered again on
        // every call.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, activity.getString(AppResources.wx_app_id), true);
        wxApi.registerApp(activity.getString(AppResources.wx_app_id));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        if (type == 1) {
            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = content;
            WXMediaMessage msg = new WXMediaMessage(webPage);
            msg.title = title;
            msg.description = description;
            File logoFile = new File(logoPath);
            if (logoFile.exists()) {
                // The logo is decoded at full size; bitmapToBytes then shrinks its encoded bytes,
                // not its dimensions.
                Bitmap thumb = BitmapFactory.decodeFile(logoPath);
                msg.thumbData = bitmapToBytes(thumb);
            }
            req.transaction = addTimestamp("webpage");
            req.message = msg;
        } else if (type == 2) {
            WXImageObject imageObject = new WXImageObject();
            imageObject.setImagePath(content);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;
            msg.title = title;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes a thumbnail whose longer side is near 100 px. A 1080x1920 image gives
            // 1920/100 = 19, which the decoder rounds down to 16, producing about 68x120.
            options.inSampleSize = ImageUtils.calculateSampleSize(content, null, 100);
            Bitmap bmp = BitmapFactory.decodeFile(content, options);
            // A file that cannot be decoded gives a null bitmap, and bitmapToBytes then returns
            // null thumbData.
            msg.thumbData = bitmapToBytes(bmp);
            req.transaction = addTimestamp("img");
            req.message = msg;
        } else if (type == 3) {
            WXVideoObject wxv = new WXVideoObject();
            wxv.videoUrl = content;
            WXMediaMessage msg = new WXMediaMessage(wxv);
            msg.mediaObject = wxv;//资源对象
            msg.title = title;
            File logoFile = new File(logoPath);
            if (logoFile.exists()) {
                Bitmap thumb = BitmapFactory.decodeFile(logoPath);
                msg.thumbData = bitmapToBytes(thumb);
            }
            req.transaction = addTimestamp("video");//事务标识
            req.message = msg;
            // This scene is replaced below whenever platform is 3 or 4.
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // The scene is chosen after the type branch, so for every type platform 3 sends to a chat
        // and platform 4 to the timeline.
        if (platform == 3) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (platform == 4) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        wxApi.sendReq(req);
    }

    public final void shareToWeibo(int platform, int type, Map<String, String> params){
        // When Weibo is not installed, nothing is shared and the callback is not called.
        if (WbSdk.isWbInstall(activity)) {
            WbSdk.install(activity,new AuthInfo(activity, activity.getString(AppResources.sina_app_id),
                    "http://sns.whalecloud.com", null));
            weiboHandler = new WbShareHandler(activity);
            weiboHandler.registerApp();
            WeiboMultiMessage weiboContent = new WeiboMultiMessage();
            ImageObject imageObject = new ImageObject();
            // Weibo receives only the content path, as an image, whatever the type; the title,
            // description and logo are not used.
            imageObject.imagePath = params.get(keyContent);
            weiboContent.imageObject = imageObject;
            weiboHandler.shareMessage(weiboContent, true);
        }
    }

    /**
     * Builds a WeChat transaction id from the prefix and the current millisecond count: "img" and
     * 12345 give "img12345". A null prefix yields the count alone.
     */
    public final String addTimestamp(String type) {
        String timesStr;
        if (type == null) {
            timesStr = String.valueOf(System.currentTimeMillis());
        } else {
            timesStr = type + System.currentTimeMillis();
        }
        return timesStr;
    }

    // Thumbnail data is kept at or below 32 KB
    public final byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is tried first. Android's PNG encoder ignores the quality value, so this 100 only
        // matters for the JPEG retries.
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        // Each retry re-encodes the original bitmap as JPEG at quality 100, 90, ..., 0 and stops
        // at the first result of 32768 bytes or less. If quality 0 is still larger, quality
        // becomes -10, the loop ends and that last output is returned.
        while (baos.toByteArray().length > 32768 && quality >= 0) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        }
        return baos.toByteArray();
    }

    public final void shareVideo(Activity activity, String packageName, String className, String videoUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean found = false;
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo.packageName.equals(packageName)) {
                if (activityInfo.name.contains(className)) {
                    // The file is exposed as a content URI under this app's
                    // "<package>.fileprovider" authority. FileProvider must be configured to serve
                    // that path, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                            new File(videoUri));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setPackage(activityInfo.packageName);
                    intent.setClassName(activityInfo.packageName, activityInfo.name);
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            activity.startActivity(intent);
        }
    }

    /**
     * QQ and QZone results are decoded by the Tencent SDK, and Weibo results by the handler made
     * in shareToWeibo. Any platform code other than 1, 2 and 7 is ignored here.
     */
    public void onActivityResult(int platform, int requestCode, int responseCode, Intent intent) {
        if (platform == 2 || platform == 1) {
            Tencent.onActivityResultData(requestCode, responseCode, intent, new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(UiError e) {
                    if (callback != null) {
                        callback.onError(e.errorMessage, String.valueOf(e.errorCode));
                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
        } else if (platform == 7) {
            if (weiboHandler != null) {
                weiboHandler.doResultIntent(intent, new WbShareCallback() {
                    @Override
                    public void onWbShareSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onWbShareCancel() {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }

                    @Override
                    public void onWbShareFail() {
                        if (callback != null) {
                            // Weibo reports no message or code on failure, so the error carries
                            // nulls.
                            callback.onError(null, null);
                        }
                    }
                });
            }
        }
    }
}
