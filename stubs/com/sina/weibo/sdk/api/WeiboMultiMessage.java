package com.sina.weibo.sdk.api;

/**
 * Stands in for the Weibo share SDK's WeiboMultiMessage: the text, image and web page of a share.
 */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public WebpageObject mediaObject;
}
