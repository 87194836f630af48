/*
 * Robolectric tests of app-wide behaviour: push token registration and how the token travels with
 * logins, bottom-tab navigation, the double back-press exit, the error view when the server is
 * unreachable, the client info passed to the chat, the forced-update dialog, and
 * HttpUtils.postJsonSecondary. Each test drives real activities through the ScreenTest helpers
 * against the shared test server. Tests that stop or restart that server do so inside try/finally
 * and always end with restartServer(null), so later tests find it running with the default reply.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.Activity.BorrowIndexActivity;
import com.galletia.huirong.Activity.LoginActivity;
import com.galletia.huirong.Activity.MoreActivity;
import com.galletia.huirong.Activity.MyIndexActivity;
import com.galletia.huirong.Activity.RepaymentActivity;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.config.AppConfig;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import apiserver.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class FrameTest extends ScreenTest {

    /** The app's start registers push; the token is kept, told to the server and sent with a login. */
    @Test
    public void startRegistersPushAndTheTokenGoesWithALogin() {
        // settle() runs first so that start-up registration has stored device_token in the
        // APP_DATA preferences before it is read.
        settle();
        String token = app().getSharedPreferences("APP_DATA", 0).getString("device_token", null);
        assertNotNull(token);

        // account.setDeviceToken reached the server: a login in that session carries the token.
        User first = newUser("secret1");
        login(first);
        assertEquals(token, first.deviceToken);

        // In a new session, a login through the login screen sends the kept token itself.
        app().getSharedPreferences("okgo_cookie", 0).edit().clear().commit();
        User second = newUser("secret2");
        BorrowIndexActivity home = open(BorrowIndexActivity.class);
        // Borrowing while logged out is the user's route to the login screen, so the login below
        // goes through the real form.
        click(home, R.id.btn_borrow);
        LoginActivity login = follow(home, LoginActivity.class);
        click(login, R.id.btn_login_with_pwd);
        type(login, R.id.input_mobile_pwd, second.mobile);
        type(login, R.id.input_password_pwd, second.password);
        click(login, R.id.btn_login_pwd);
        // RESULT_OK shows that the password login succeeded, which must hold before
        // second.deviceToken means anything.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(token, second.deviceToken);
    }

    /** Each tab opens its screen and closes the one before. */
    @Test
    public void bottomTabsSwitchScreens() {
        Activity screen = open(BorrowIndexActivity.class);
        // tabs[i] and screens[i] are paired: tab 1 opens RepaymentActivity, tab 2 MyIndexActivity,
        // tab 3 MoreActivity, and tab 0 returns to BorrowIndexActivity, so the loop ends on the
        // kind of screen it started from.
        int[] tabs = {R.id.tab_bottom_1, R.id.tab_bottom_2, R.id.tab_bottom_3, R.id.tab_bottom_0};
        Class<?>[] screens = {RepaymentActivity.class, MyIndexActivity.class, MoreActivity.class, BorrowIndexActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            click(screen, tabs[i]);
            assertTrue(screen.isFinishing());
            // The screen just started becomes the one clicked in the next round.
            screen = follow(screen, screens[i].asSubclass(Activity.class));
        }
        // the tab of the screen on top opens nothing
        click(screen, R.id.tab_bottom_0);
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** On a tab screen one back press shows the hint, a second within 2 s closes the screen. */
    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        MoreActivity more = open(MoreActivity.class);
        // back asserts that onKeyDown returned true, so every press counts as handled by the
        // screen.
        back(more);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(more.isFinishing());

        // a second press after more than 2 s only shows the hint again (the screen reads the wall clock)
        Thread.sleep(2100);
        // Clearing the toasts means the next check cannot pass on the first hint.
        ShadowToast.reset();
        back(more);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(more.isFinishing());

        // This press follows the previous one immediately, inside the 2 s window, so the screen
        // finishes.
        back(more);
        assertTrue(more.isFinishing());
    }

    /**
     * Sends a BACK key-down straight to onKeyDown rather than through dispatch, and requires the
     * screen to consume it.
     */
    private static void back(Activity activity) {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /** A request that cannot be sent shows the error view; Refresh rebuilds the screen. */
    @Test
    public void errorViewAndRefresh() {
        // With the server stopped, the home screen's first request fails and the error layout
        // takes the place of the normal content.
        server.stop();
        BorrowIndexActivity home;
        try {
            home = open(BorrowIndexActivity.class);
            assertNotNull(home.findViewById(R.id.btn_error_refresh));
            assertNull(home.findViewById(R.id.btn_borrow));
        } finally {
            // Restarting in finally keeps the server up for the rest of the suite even if an
            // assertion above fails.
            restartServer(null);
        }
        User user = newUser("secret");
        user.quota = 4200;
        login(user);
        // Refresh runs after the restart and the login, so the screen is rebuilt from a good
        // reply: the error button is gone and the quota of 4200 set above is shown.
        click(home, R.id.btn_error_refresh);
        assertNull(home.findViewById(R.id.btn_error_refresh));
        assertEquals("4200", text(home, R.id.my_quota_amount));

        server.stop();
        try {
            MoreActivity more = open(MoreActivity.class);
            // On MoreActivity the error view's back button finishes the screen.
            click(more, R.id.btn_error_back);
            assertTrue(more.isFinishing());
        } finally {
            restartServer(null);
        }
    }

    /** The chat opens with the saved name and mobile, or placeholders when nobody is logged in. */
    @Test
    public void chatCarriesTheClientInfo() {
        // Nobody has logged in yet in this test, so the chat receives the placeholder name and "-"
        // as tel.
        MoreActivity more = open(MoreActivity.class);
        click(more, R.id.btn_menu_custom_service);
        Map<String, String> info = clientInfo(more);
        assertEquals("未登录", info.get("name"));
        assertEquals("-", info.get("tel"));

        User user = newUser("secret");
        user.realName = "王小明";
        login(user);
        MyIndexActivity my = open(MyIndexActivity.class);  // saves the user's info
        // The chat is reached from More only after MyIndexActivity has stored the info, so name
        // and tel come from what that screen saved.
        click(my, R.id.tab_bottom_3);
        more = follow(my, MoreActivity.class);
        click(more, R.id.btn_menu_custom_service);
        info = clientInfo(more);
        assertEquals("王小明", info.get("name"));
        assertEquals(user.mobile, info.get("tel"));
    }

    /**
     * Reads the chat intent that the screen started, checks that it targets the chat activity, and
     * returns its clientInfo extra; the cast of that extra is unchecked, hence the annotation.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> clientInfo(Activity from) {
        Intent chat = parcelled(shadowOf(from).getNextStartedActivity());
        assertEquals(MQConversationActivity.class.getName(), chat.getComponent().getClassName());
        Map<String, String> info = (Map<String, String>) chat.getSerializableExtra("clientInfo");
        return info;
    }

    /** A reply that says this version must update shows the dialog, whose button opens the download. */
    @Test
    public void updatePromptOpensTheDownload() {
        // With "9.99" passed to the restart, the home screen shows the MaterialDialog as soon as
        // it opens.
        restartServer("9.99");
        try {
            BorrowIndexActivity home = open(BorrowIndexActivity.class);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
            ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            // The positive button starts an ACTION_VIEW intent whose data is
            // AppConfig.DOWNLOAD_URL.
            Intent download = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(AppConfig.DOWNLOAD_URL, download.getDataString());
        } finally {
            restartServer(null);
        }
    }

    /** The share callback screen opens. */
    @Test
    public void weiboShareScreenOpens() {
        // The test only checks that the screen does not finish itself during creation.
        WBShareActivity share = open(WBShareActivity.class);
        assertFalse(share.isFinishing());
    }

    /** postJsonSecondary posts plain params and its callback gets the server's reply. */
    @Test
    public void postJsonSecondaryGetsTheReply() throws Exception {
        User user = newUser("secret");
        // "y" is the success status that the other replies in these tests also carry.
        assertEquals("y", secondary(user.mobile, "secret").getString("status"));
    }

    private static JSONObject secondary(String mobile, String password) throws Exception {
        // A one-element array lets the anonymous callback pass its result out, because a captured
        // local must be effectively final.
        final JSONObject[] reply = new JSONObject[1];
        Map<String, Object> params = new HashMap<>();
        params.put("service", "account.loginWithPwd");
        params.put("mobile", mobile);
        params.put("password", password);
        HttpUtils.postJsonSecondary(RuntimeEnvironment.getApplication(), params, new JsonDecryptCallback(app()) {
            @Override
            public void onSuccess(Object object, Call call, Response response) {
                // The base class handles the reply first; only then is the object it was given
                // kept as the reply.
                super.onSuccess(object, call, response);
                reply[0] = (JSONObject) object;
            }
        });
        // reply[0] is read only after settle(); assertNotNull fails the test if the callback never
        // ran.
        settle();
        assertNotNull(reply[0]);
        return reply[0];
    }
}
