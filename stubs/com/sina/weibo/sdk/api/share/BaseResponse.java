package com.sina.weibo.sdk.api.share;

/**
 * Stands in for the Weibo share SDK's BaseResponse: the result Weibo hands back for a share.
 */
public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
