/*
 * Turns WeChat's answer to a request into a broadcast inside this app. onCreate hands the intent
 * that started the activity to the SDK's handler, which calls back onResp on this activity. onResp
 * fills the WechatLoginReceiver extras, sends the broadcast and finishes the activity.
 */
package com.belribex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import c.e.f.AppResources;

import com.belribex.third_helper.login_helper.util.WechatLoginReceiver;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers a request by starting this activity of the calling app; the answer goes on to
 * ShareHelper as WechatLoginReceiver's broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, getString(AppResources.wx_app_id), true).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Setting the package keeps the broadcast to receivers in this app. On success only the
        // code extra is set, so the listener gets a null error message; on failure only the
        // message is set.
        Intent result = new Intent(WechatLoginReceiver.ACTION).setPackage(getPackageName());
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            result.putExtra(WechatLoginReceiver.EXTRA_CODE, String.valueOf(resp.errCode));
        } else {
            result.putExtra(WechatLoginReceiver.EXTRA_ERROR_MSG, resp.errStr);
        }
        sendBroadcast(result);
        finish();
    }
}
