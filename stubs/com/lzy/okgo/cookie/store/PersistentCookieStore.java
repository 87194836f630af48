// Stand-in for OkGo's PersistentCookieStore (com.lzy.net:okgo): keeps the server's cookies in the
// app's SharedPreferences, so they ride along on every request and survive app restarts.
// The Context is the Application given to OkGo.init.
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.lzy.okgo.OkGo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieStore implements CookieJar {

    private static final String PREFS_NAME = "okgo_cookie";

    private final SharedPreferences prefs;

    public PersistentCookieStore() {
        prefs = OkGo.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Each cookie is kept under domain|path|name as "<url it came from>\n<Set-Cookie text>". */
    private static String key(Cookie cookie) {
        return cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                editor.remove(key(cookie));
            } else {
                editor.putString(key(cookie), url.toString() + "\n" + cookie.toString());
            }
        }
        editor.commit();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            String[] saved = prefs.getString(key, "").split("\n", 2);
            HttpUrl from = saved.length == 2 ? HttpUrl.parse(saved[0]) : null;
            Cookie cookie = from != null ? Cookie.parse(from, saved[1]) : null;
            if (cookie == null || cookie.expiresAt() < System.currentTimeMillis()) {
                editor.remove(key);
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        editor.commit();
        return result;
    }
}
