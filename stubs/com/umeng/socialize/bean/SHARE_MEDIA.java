// Stand-in for Umeng share's SHARE_MEDIA (com.umeng.socialize.bean); no registry serves Umeng.
// The share targets the app lists; the stand-in hands every share to Android's share chooser.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, WEIXIN, WEIXIN_CIRCLE, SMS
}
