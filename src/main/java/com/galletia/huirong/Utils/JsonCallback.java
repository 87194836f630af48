/*
 * Callback with empty default success, error and finish hooks, so a subclass overrides only the
 * ones it needs.
 */
package com.galletia.huirong.Utils;

import com.alibaba.fastjson.JSONObject;

public abstract class JsonCallback {

    public void onSuccess(JSONObject responseData){

    }

    public void onError(int type, int errorCode, String error){

    }

    public void onFinish(){
        
    }
}
