package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Weibo share SDK's WeiboShareSDK, whose app is not on this machine: a plain
 * stand-in whose API keeps every request handed to it (sent()) and reads a share result from the
 * extras the Weibo app answers with (_weibo_resp_errcode, _weibo_resp_errstr, _weibo_transaction).
 */
public class WeiboShareSDK {
    private static final List<SendMultiMessageToWeiboRequest> SENT = new ArrayList<>();

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || handler == null || !intent.hasExtra("_weibo_resp_errcode")) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra("_weibo_resp_errcode", -1);
                response.errMsg = intent.getStringExtra("_weibo_resp_errstr");
                response.transaction = intent.getStringExtra("_weibo_transaction");
                handler.onResponse(response);
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                synchronized (SENT) {
                    SENT.add(request);
                }
                return true;
            }
        };
    }

    /** The requests handed to the stand-in, oldest first. */
    public static List<SendMultiMessageToWeiboRequest> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
