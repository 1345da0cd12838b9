// Stand-in for the old WeChat SDK's WXAPIFactory (WeChat can't be reached here): requests sent
// through its IWXAPI are kept in sentRequests and logged; nothing is answered.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    /**
     * Every request accepted by sendReq, oldest first, so a run can see what was shared.
     */
    public static final List<BaseReq> sentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());

    static final String TAG = "WXAPI";
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context, appId);
    }

    /**
     * Answers the install checks from the device's package manager: on a device without WeChat
     * they are false. Requests are accepted and recorded whether or not WeChat is there.
     */
    private static class WXApi implements IWXAPI {
        private final Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            Log.i(TAG, "registerApp " + appId);
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            sentRequests.add(req);
            if (req instanceof SendAuth.Req) {
                SendAuth.Req auth = (SendAuth.Req) req;
                Log.i(TAG, "sendReq auth appId=" + appId + " scope=" + auth.scope + " state=" + auth.state);
            } else if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                String kind = share.message == null || share.message.mediaObject == null
                        ? "none" : share.message.mediaObject.getClass().getSimpleName();
                Log.i(TAG, "sendReq share appId=" + appId + " transaction=" + req.transaction
                        + " scene=" + share.scene + " media=" + kind
                        + " title=" + (share.message == null ? null : share.message.title));
            } else {
                Log.i(TAG, "sendReq " + req.getClass().getName() + " transaction=" + req.transaction);
            }
            return true;
        }

        @Override
        public boolean openWXApp() {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
            if (launch == null) {
                Log.i(TAG, "openWXApp: WeChat is not installed");
                return false;
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return isWXAppInstalled();
        }
    }
}
