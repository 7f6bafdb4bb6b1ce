/*
 * Drives ActivityHost under Robolectric from the Dart end of its method channels. The constructor
 * builds the activity and runs it through setup, so each instance method needs a Dart made first.
 * send posts a call through the engine's DartExecutor with a Reply as its result, and await (or
 * call, which joins the two) runs the main looper until that Reply is done. answer installs a
 * handler for calls going the other way and logs each one in received, by channel. The static
 * helpers make fixture data: encoded bitmaps, temp files in the cache dir and argument maps.
 */
package base.ui.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Dart side: starts ActivityHost as the system would, calls its channels and waits for
 * the replies, and answers the calls that the platform sends to Dart.
 */
public class Dart {
    /**
     * Kept so tests can destroy the activity when they end.
     */
    public final ActivityController<ActivityHost> controller;
    public final ActivityHost activity;
    /** Calls that the platform sent to Dart, by channel. */
    public final Map<String, List<MethodCall>> received = new HashMap<>();

    public Dart() {
        controller = Robolectric.buildActivity(ActivityHost.class).setup();
        activity = controller.get();
    }

    /** Answers the platform's calls on a channel with what answer gives for each call. */
    public void answer(String channel, java.util.function.Function<MethodCall, Object> answer) {
        activity.getFlutterEngine().getDartExecutor().setDartHandler(channel, (call, result) -> {
            // The call is logged before answer runs, so it shows in received even if answer throws
            // and no reply is sent.
            received.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
            // Whatever answer returns, null included, goes back as a success; this handler never
            // answers notImplemented or error.
            result.success(answer.apply(call));
        });
    }

    /** Plays another app: an activity of it that takes the filter's intents. */
    public ComponentName installActivity(String packageName, String className, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, className);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * Returns at once with a pending Reply; tests can check done before anything has run, then
     * pass the Reply to await.
     */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** Calls and waits up to 20 s for the reply, running the main thread's work meanwhile. */
    public Reply call(String channel, String method, Object arguments) {
        return await(send(channel, method, arguments));
    }

    public static Reply await(Reply reply) {
        // Deadline of 20000 ms; with 5 ms sleeps that is at most about 4000 rounds of idling.
        long end = System.currentTimeMillis() + 20000;
        while (!reply.done && System.currentTimeMillis() < end) {
            // Replies are delivered by tasks on the main looper, so done only changes while this
            // runs.
            idle();
            // Skips the sleep when this round's idle finished the reply.
            if (!reply.done) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // A timeout fails the test here instead of handing back a Reply with no outcome.
        if (!reply.done) {
            throw new AssertionError("no reply");
        }
        return reply;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap; quality 90 matters for JPEG and is ignored by lossless PNG.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    public static String file(Context context, byte[] bytes) throws IOException {
        // createTempFile picks a unique name in the cache dir, so repeated calls never overwrite
        // each other.
        File file = File.createTempFile("image", ".img", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getPath();
    }

    /**
     * Keys at even indexes, values at the following odd one: map("a", 1, "b", 2) gives {a=1, b=2}.
     * An odd count throws ArrayIndexOutOfBoundsException, a non-String key ClassCastException, and
     * a repeated key keeps the last value.
     */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Records whichever of the three outcomes arrives; done is set last in each.
     */
    public static class Reply implements MethodChannel.Result {
        /**
         * Volatile so the polling loop in await sees a completion made on another thread.
         */
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // The message and details are dropped; tests only compare the code.
            this.errorCode = errorCode;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            // Checks notImplemented first, then an error code, then the success value.
            return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : String.valueOf(value);
        }
    }
}
