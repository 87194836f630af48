// Stand-in of the app's server (part of it): one login session, found by its cookie.
package apiserver;

import com.alibaba.fastjson.JSONObject;

public final class Session {
    public User user;                 // null when not logged in
    public String imageCode;          // captcha code drawn for this session
    public ApiServer server;
    public String deviceToken;        // account.setDeviceToken before a login
    public final JSONObject state = new JSONObject();   // services' pending steps (order numbers ...)
}
