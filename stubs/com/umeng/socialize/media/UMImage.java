// Stand-in for Umeng share's UMImage (com.umeng.socialize.media); no registry serves Umeng.
// An image given by its URL; the share chooser shows none.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }
}
