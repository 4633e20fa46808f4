package com.sina.weibo.sdk.api;

/**
 * Stands in for the Weibo share SDK's ImageObject: the image of a share, by its file path.
 */
public class ImageObject {
    public String imagePath;
}
