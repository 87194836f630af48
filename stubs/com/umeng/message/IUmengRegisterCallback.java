// Stand-in for Umeng push's IUmengRegisterCallback (com.umeng.message); no registry serves Umeng.
// Told the device token when PushAgent.register() is done.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String s, String s1);
}
