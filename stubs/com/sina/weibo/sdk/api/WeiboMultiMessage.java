// Stand-in for the Weibo SDK's WeiboMultiMessage (the SDK is not served).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
}
