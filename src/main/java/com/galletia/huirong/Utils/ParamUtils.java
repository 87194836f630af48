/*
 * Wraps request parameters into an encrypted body.
 */
package com.galletia.huirong.Utils;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public final class ParamUtils {

    /**
     * The body of a request: {"data": the params' JSON, encrypted with the API key}.
     */
    public static Map<String, Object> buildRequestParams(Map<String, Object> param, Context context) throws Exception {
        Map<String, Object> requestParam = new HashMap<>();
        // The whole map, service name included, becomes one encrypted string, so "data" is the
        // only key the server sees.
        requestParam.put("data", new AesCipher().encrypt(JSONObject.toJSONString(param), AppConfig.apiKey));
        return requestParam;
    }
}
