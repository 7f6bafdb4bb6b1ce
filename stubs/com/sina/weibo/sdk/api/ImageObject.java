// Stand-in for the Weibo SDK's ImageObject (the SDK is not served).
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String imagePath;
}
