package com.sina.weibo.sdk.api.share;

/**
 * Stands in for the Weibo share SDK's IWeiboHandler: the receiver of Weibo's share results.
 */
public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse baseResponse);
    }
}
