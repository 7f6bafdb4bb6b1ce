/*
 * Passes the WeChat result broadcast to one listener. register subscribes a receiver to ACTION,
 * and from API 33 it is not exported, so other apps cannot send to it. onReceive reads both extras
 * and hands them on. unregister must be given the same receiver instance.
 */
package com.belribex.third_helper.login_helper.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Takes the broadcast that this app sends when WeChat answers a request: its extras carry the
 * code (empty or missing on failure) and the error message.
 */
public class WechatLoginReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.belribex.third_helper.WECHAT_RESULT";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ERROR_MSG = "errorMsg";

    /**
     * Null until set; a broadcast that arrives while it is null is dropped.
     */
    public LoginListener loginListener;

    public interface LoginListener {
        void onLoginResult(String code, String errorMsg);
    }

    public static void register(Context context, WechatLoginReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION);
        // From API 33 registration takes an export flag; earlier versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregister(Context context, WechatLoginReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (loginListener != null) {
            loginListener.onLoginResult(intent.getStringExtra(EXTRA_CODE), intent.getStringExtra(EXTRA_ERROR_MSG));
        }
    }
}
