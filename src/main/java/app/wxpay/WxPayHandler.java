/*
 * Starts a WeChat payment from an order JSON string and reports its outcome through onResult with
 * a status code: 0 success, 1 failure, 2 cancel, 3 unsupported. pay checks the installed WeChat
 * API level, copies the order fields into a PayReq and sends it. The outcome arrives later, when
 * the intent WeChat returns is passed to handleIntent, which maps the pay response's error code.
 * Both paths share the IWXAPI instance that the constructor creates and registers once.
 */
package app.wxpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WxPayHandler extends PayHandler{
    /**
     * Java runs this initializer after the super constructor returns and before the constructor
     * body, so the id is already read when the API is created below.
     */
    public String appId = getConfig("app_id");
    public IWXAPI api;

    public WxPayHandler(Context context) {
        super(context);
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    @Override
    public void pay(Activity activity, String order) {
        // The lowest WeChat API level that supports payment
        if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            Log.e("WxPay", "WxPay not support pay");
            // Reported as status 3 before any parsing, so an unsupported client never reaches the
            // order JSON.
            onResult(3, "WX not support pay");
            return;
        }
        JSONObject json = null;
        try {
            // getString throws JSONException for any missing key. An order lacking one of the
            // seven fields is therefore reported as status 1, and no request is sent.
            json = new JSONObject(order);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.nonceStr = json.getString("noncestr");
            req.packageValue = json.getString("package");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            api.sendReq(req);
        } catch (JSONException e) {
            Log.e("WxPay", "WxPay parse order failed: " + order, e);
            onResult(1, "WxPay parse order failed");
        }
    }

    /**
     * Must be given the intent that WeChat delivers back. Requests are ignored, and responses
     * other than pay responses produce no result.
     */
    public void handleIntent(Intent intent) {
        api.handleIntent(intent, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {

            }

            @Override
            public void onResp(BaseResp resp) {
                if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        onResult(0, "WxPay success");
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        onResult(2, "WxPay cancel");
                    } else {
                        Log.e("WxPay", "WxPay failed: " + resp.errCode);
                        onResult(1, "WxPay failed: " + resp.errCode);
                    }
                }
            }
        });
    }

    @Override
    public String getName() {
        return "WxPay";
    }
}
