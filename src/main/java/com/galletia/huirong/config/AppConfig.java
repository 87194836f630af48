/*
 * Holds the constants the app shares: versions for request headers, the AES key, server and page
 * URLs, request codes, size limits and display helpers. All URLs are built once, when the class
 * loads, from a single base address.
 */
package com.galletia.huirong.config;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.galletia.huirong.BuildConfig;

import java.text.DecimalFormat;

/**
 * App-wide settings. Every server address is made from one base address, read from the system
 * property "huirong.server"; without it the app talks to the API stand-in on this machine.
 */
public final class AppConfig {

    public static final String versionName = BuildConfig.VERSION_NAME;
    // 请求头 x-app-version 与 x-api-version
    public static final String appVersion = "2.08";
    public static final String apiVersion = "1.0";
    // Logging is off only when this is "production".
    public static final String environment = "development";

    // AES key of the request and reply bodies
    public static final String apiKey = "huirong-api-key-2.08";

    /**
     * Read when the class loads; a property set after that does not change any of the URLs below.
     */
    private static final String serverUrl = System.getProperty("huirong.server", "http://127.0.0.1:8360");

    public static final String apiUrl = serverUrl + "/api";
    public static final String secondaryApiUrl = serverUrl + "/api/plain";
    public static final String uploadUrl = serverUrl + "/upload";
    public static final String IMG_CODE_URL = serverUrl + "/captcha";
    public static final String PROTOCOL_URL = serverUrl + "/page/protocol";
    public static final String JXL_PROTOCOL_URL = serverUrl + "/page/jxl-protocol";
    public static final String borrowFeeUrl = serverUrl + "/page/borrow-fee";
    public static final String DOWNLOAD_URL = serverUrl + "/download";

    public static final String meiqiaAppKey = "huirong-meiqia-app-key";
    public static final String wxmpAccount = "huirong_service";
    /**
     * Appended to coin counts on screen, e.g. 5 shows as "5金币".
     */
    public static final String COIN_UNIT = "金币";
    public static final String PPT = "金币";

    // 登录页请求码
    public static final int MY_INDEX_TO_LOGIN = 900;
    // 拍照请求码
    public static final int REQUEST_CODE_TAKE_PHOTO = 901;
    // 上传照片大小上限(KB)
    public static final int PHOTO_COMPRESS_SIZE = 200;

    // 首页版本更新提示标记, cleared by the splash on every cold start
    public static final String VERSION_TIP_KEY = "version_tip";

    public static Typeface loadTypeface(AssetManager assets, String path) {
        return Typeface.createFromAsset(assets, path);
    }

    /**
     * Two decimals without grouping, so that the text parses back with Double.valueOf.
     */
    public static DecimalFormat createDecimalFormat() {
        // The pattern has no grouping separator, so 1234.5 formats as "1234.50" rather than
        // "1,234.50".
        return new DecimalFormat("0.00");
    }
}
