/* Stand-in for Glide's builder: the decode format option that the app's module sets. */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
