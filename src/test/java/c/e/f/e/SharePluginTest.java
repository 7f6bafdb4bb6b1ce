/*
 * Checks the share channel end to end, as Dart calls it. Each test clears ShareHelper.instance and
 * gets a fresh Dart, and destroys the activity afterwards. The helpers fake installed apps through
 * the shadow package manager, send a share, play the target app by returning a result to the
 * activity that the share started for one, and read the ShareCallBack field from the reply map.
 * Platform numbers pick the target, and in the QQ tests types 1, 2 and 3 are a web page, an image
 * and a video.
 */
package c.e.f.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import base.ui.host.Dart;

import com.belribex.app.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    static final String CHANNEL = "com.belribex/share_helper";
    Dart dart;

    @Before
    public void start() {
        // The process-wide helper outlives Robolectric's per-test application; drop the stale one.
        ShareHelper.instance = null;
        dart = new Dart();
    }

    @After
    public void stop() {
        // Detaching releases the process-wide ShareHelper, as when the app's activity ends.
        dart.controller.destroy();
    }

    void install(String packageName) {
        // Adds only a package record with no activities: enough for a package lookup, not for
        // resolving an intent.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(dart.activity.getPackageManager()).installPackage(info);
    }

    void installQq() {
        install("com.tencent.mobileqq");
        // One component takes both actions; installActivity adds it once and then a filter per
        // action.
        for (String action : new String[]{"shareToQQ", "shareToQzone"}) {
            dart.installActivity("com.tencent.mobileqq", "com.tencent.mobileqq.ShareActivity",
                    new IntentFilter("com.tencent.mobileqq.action." + action));
        }
    }

    Dart.Reply share(int platform, int type, String content) {
        // The reply stays pending until the started activity's result comes back, which answer
        // supplies.
        return dart.send(CHANNEL, "share", Dart.map("platform", platform, "type", type, "params",
                Dart.map(ShareHelper.keyContent, content, ShareHelper.keyTitle, "title")));
    }

    /** Plays the other app: it answers the activity that the share started for a result. */
    ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        // Takes the oldest activity started for a result and not yet consumed; if the share
        // started none this is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
        // Delivers the result to the activity for the request that started this intent.
        shadowOf(dart.activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    static Object outcome(Dart.Reply reply) {
        // Waits, then reads the outcome string: "success", "cancel" or "error" in these tests.
        return ((Map<?, ?>) Dart.await(reply).value).get("ShareCallBack");
    }

    @Test
    public void checkInstallAnswersPerPlatform() throws Exception {
        install("com.tencent.mobileqq");
        install("com.tencent.mm");
        // Results are the strings "true" and "false", not booleans; with only these two packages,
        // platforms 1, 2 and 4 are true and 5, 6 and 7 false.
        assertEquals("true", checkInstall(1));
        assertEquals("true", checkInstall(2));
        assertEquals("true", checkInstall(4));
        assertEquals("false", checkInstall(5));
        assertEquals("false", checkInstall(6));
        assertEquals("false", checkInstall(7));
        // Platform 6 is the system's share: any app that takes an image.
        dart.installActivity("com.example.gallery", "com.example.gallery.Share", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        assertEquals("true", checkInstall(6));
        // Without a platform argument the answer is "false".
        assertEquals("false", ((Map<?, ?>) dart.call(CHANNEL, "checkInstall", null).value).get("result"));
    }

    String checkInstall(int platform) {
        return (String) ((Map<?, ?>) dart.call(CHANNEL, "checkInstall", Dart.map("platform", platform)).value).get("result");
    }

    @Test
    public void qqSharesWebPageAndImageAndReportsSuccessAndCancel() {
        installQq();

        Dart.Reply web = share(1, 1, "https://example.org/page");
        Intent done = new Intent().putExtra("result", "complete");
        Intent sent = answer(Activity.RESULT_OK, done).intent;
        assertEquals("https://example.org/page", sent.getStringExtra("targetUrl"));
        // A web page goes with req_type 1, and the image below with req_type 5.
        assertEquals(1, sent.getIntExtra("req_type", 0));
        assertEquals("success", outcome(web));

        Dart.Reply image = share(1, 2, "/sdcard/a.jpg");
        // A cancelled result with no data intent is reported as "cancel", not "error".
        assertEquals(5, answer(Activity.RESULT_CANCELED, null).intent.getIntExtra("req_type", 0));
        assertEquals("cancel", outcome(image));
    }

    @Test
    public void qzoneSharesWebPageAndImageAndReportsErrors() {
        Dart.Reply notInstalled = share(2, 1, "https://example.org");
        assertEquals("error", outcome(notInstalled));
        // Without QQ installed, or without params, the share answers "error" at once with no
        // activity to answer.
        assertEquals("error", outcome(dart.send(CHANNEL, "share", Dart.map("platform", 2, "type", 1))));

        installQq();
        Dart.Reply web = share(2, 1, "https://example.org");
        assertEquals(1, answer(Activity.RESULT_OK, new Intent().putExtra("result", "complete")).intent.getIntExtra("cflag", 0));
        assertEquals("success", outcome(web));

        Dart.Reply image = share(2, 2, "/sdcard/b.jpg");
        // The result code is OK, yet the data's result of "error" makes the outcome "error".
        Intent failed = new Intent().putExtra("result", "error").putExtra("errorCode", -4);
        Intent sent = answer(Activity.RESULT_OK, failed).intent;
        assertEquals("com.tencent.mobileqq.action.shareToQzone", sent.getAction());
        assertEquals("/sdcard/b.jpg", sent.getStringArrayListExtra("imageUrl").get(0));
        assertEquals("error", outcome(image));
    }

    @Test
    public void qqVideoGoesToQqThroughTheFileProvider() throws Exception {
        ComponentName jump = dart.installActivity("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity",
                new IntentFilter(Intent.ACTION_SEND, "video/*"));
        File video = new File(dart.activity.getCacheDir(), "clip.mp4");
        video.createNewFile();

        // A video goes through plain startActivity, not one for a result, so no result comes back
        // and the reply stays pending after idling.
        Dart.Reply reply = share(1, 3, video.getPath());
        Intent sent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(jump, sent.getComponent());
        // Expects the file as a content URI in which the cache dir shows as the cache/ path
        // segment.
        assertEquals(Uri.parse("content://com.belribex.app.fileprovider/cache/clip.mp4"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        Dart.idle();
        assertFalse(reply.done);
    }

    @Test
    public void weChatSessionAndTimelineReportWeChatsAnswer() {
        for (int platform : new int[]{3, 4}) {
            for (int type = 1; type <= 3; type++) {
                Dart.Reply reply = share(platform, type, "https://example.org/" + type);
                // Both platforms report through the same reply: user cancel becomes "error",
                // ERR_OK "success".
                answerFromWeChat(type == 2 ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK);
                assertEquals(type == 2 ? "error" : "success", outcome(reply));
            }
        }
    }

    /** Plays WeChat: it starts this app's WXEntryActivity with its answer, as its SDK sends one. */
    void answerFromWeChat(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.errStr = "denied";
        Bundle answer = new Bundle();
        // Writes the response fields into the bundle, which becomes the intent's extras.
        resp.toBundle(answer);
        String content = "weixin://sendresp";
        int sdkVersion = Build.SDK_INT;
        // The token, content, SDK version, package and checksum extras are the message fields that
        // come on an intent sent through WeChat's SDK.
        Intent intent = new Intent().setClassName(dart.activity, "com.belribex.app.wxapi.WXEntryActivity").putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, sdkVersion, "com.tencent.mm"));
        // Fails early if no WXEntryActivity in the manifest resolves this explicit intent.
        assertNotNull(dart.activity.getPackageManager().resolveActivity(intent, 0));
        // setup runs the activity's creation with the intent, which is how the answer reaches the
        // waiting share.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    @Test
    public void weiboSharesTheImageWhenInstalled() {
        // With no Weibo package nothing is started and the reply stays pending.
        Dart.Reply absent = share(7, 2, "/sdcard/c.jpg");
        assertNull(shadowOf(dart.activity).getNextStartedActivityForResult());
        assertFalse(absent.done);

        install("com.sina.weibo");
        Dart.Reply reply = share(7, 2, "/sdcard/c.jpg");
        // An errcode of 0 reports "success"; 2, below, reports "error".
        Intent sent = answer(Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 0)).intent;
        assertEquals("/sdcard/c.jpg", sent.getStringExtra("_weibo_message_image_path"));
        assertEquals("success", outcome(reply));

        Dart.Reply failed = share(7, 2, "/sdcard/c.jpg");
        answer(Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 2));
        assertEquals("error", outcome(failed));
    }
}
