/*
 * Robolectric tests of the My tab, the More screen's sign-in and links, the scenes screen and the
 * web page screen. They run against the test server's User records through ScreenTest's helpers:
 * open, click, settle and login. Tests set or read the server-side user directly and check what
 * the screens show, start or finish. started and dialog read the most recent intent or dialog, so
 * each check must follow the action it is about.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.Activity.AboutActivity;
import com.galletia.huirong.Activity.BorrowCreditDataActivity;
import com.galletia.huirong.Activity.BorrowHistoryActivity;
import com.galletia.huirong.Activity.BorrowProgressActivity;
import com.galletia.huirong.Activity.LoginActivity;
import com.galletia.huirong.Activity.MoreActivity;
import com.galletia.huirong.Activity.MyDataBankBindActivity;
import com.galletia.huirong.Activity.MyIndexActivity;
import com.galletia.huirong.Activity.MyInviteActivity;
import com.galletia.huirong.Activity.MyMessageActivity;
import com.galletia.huirong.Activity.MySceneActivity;
import com.galletia.huirong.Activity.MyWalletActivity;
import com.galletia.huirong.Activity.PropsShopActivity;
import com.galletia.huirong.Activity.WebviewActivity;
import com.galletia.huirong.config.AppConfig;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import apiserver.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

public class AccountTest extends ScreenTest {

    private static MaterialDialog dialog() {
        // Latest dialog shown, cast to the MaterialDialog type the screens use.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String started(android.app.Activity from) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts and each check reads only its own tap.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Logs in once the start's device-token request has had its reply: two first requests race
     * for the session cookie, and the one saved last would win.
     */
    private static User loggedIn() {
        settle();
        User user = newUser("secret1");
        login(user);
        return user;
    }

    private static void tapRow(GridView grid, int position) {
        // getView builds a fresh row view to pass as the clicked view; settle then lets any
        // request the tap started finish.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        settle();
    }

    /** Logged out, the login button (for a result) and eight rows, each asking for login. */
    @Test
    public void myTabLoggedOut() {
        MyIndexActivity my = open(MyIndexActivity.class);
        // Logged out, only the not-logged-in header shows.
        assertEquals(View.VISIBLE, my.findViewById(R.id.layout_user_head_not_login).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.layout_user_head_logined).getVisibility());
        GridView grid = my.findViewById(R.id.gridView);
        assertEquals(8, grid.getAdapter().getCount());
        click(my, R.id.btn_login);
        // The request code tells the login result apart when it comes back to this tab.
        assertEquals(AppConfig.MY_INDEX_TO_LOGIN, shadowOf(my).getNextStartedActivityForResult().requestCode);
        // Row 6 is one of the rows that need login, so it opens the login screen instead of its
        // own.
        tapRow(grid, 6);
        assertEquals(LoginActivity.class.getName(), started(my));
    }

    /** Logged in, the masked mobile, quota and nine rows that open their screens; logout. */
    @Test
    public void myTabLoggedInOpensRowsAndLogsOut() {
        User user = loggedIn();
        MyIndexActivity my = open(MyIndexActivity.class);
        assertEquals(View.VISIBLE, my.findViewById(R.id.layout_user_head_logined).getVisibility());
        // The mobile is masked from index 3 to 6: 13812345678 shows as 138****5678.
        assertEquals(user.mobile.substring(0, 3) + "****" + user.mobile.substring(7), text(my, R.id.username));
        assertEquals("¥3000.00", text(my, R.id.user_quota));
        GridView grid = my.findViewById(R.id.gridView);
        // Logged in, the grid has one more row than the logged-out eight; row 8 is logout.
        assertEquals(9, grid.getAdapter().getCount());
        Class<?>[] rows = {BorrowCreditDataActivity.class, MyDataBankBindActivity.class, BorrowProgressActivity.class,
                BorrowHistoryActivity.class, MyMessageActivity.class, MySceneActivity.class, MyWalletActivity.class,
                PropsShopActivity.class};
        // Rows 0–7 must start the listed screens in this order; a reordered grid fails at the
        // first row that differs.
        for (int i = 0; i < rows.length; i++) {
            tapRow(grid, i);
            assertEquals(rows[i].getName(), started(my));
        }

        tapRow(grid, 8);
        // The positive button confirms the logout; after settle the header and the eight-row grid
        // are back.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals(View.VISIBLE, my.findViewById(R.id.layout_user_head_not_login).getVisibility());
        assertEquals(8, grid.getAdapter().getCount());
    }

    /** A logout reply that comes after the My tab is gone is dropped with it. */
    @Test
    public void logoutReplyAfterTheTabIsGone() {
        loggedIn();
        // Built through a controller, not open, so the test can destroy the activity itself;
        // setTopActivity registers it instead.
        ActivityController<MyIndexActivity> my = Robolectric.buildActivity(MyIndexActivity.class).setup();
        setTopActivity(my.get());
        settle();
        tapRow(my.get().findViewById(R.id.gridView), 8);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The screen is destroyed before settle delivers the logout reply; the test fails if
        // handling that late reply throws.
        my.pause().stop().destroy();
        settle();
        assertTrue(my.get().isDestroyed());
    }

    /** Each of the four products says it comes soon. */
    @Test
    public void scenesSayComingSoon() {
        MySceneActivity scenes = open(MySceneActivity.class);
        int[] products = {R.id.btn_prod_0, R.id.btn_prod_1, R.id.btn_prod_2, R.id.btn_prod_3};
        for (int id : products) {
            // Cleared for each product so that dialog() returns the dialog from this click and not
            // the previous one.
            ShadowDialog.reset();
            click(scenes, id);
            assertEquals("即将开放，敬请期待！", dialog().getContentView().getText().toString());
        }
    }

    /** The sign state shows; signing shows the coins and the animation; once a day only. */
    @Test
    public void moreSignsOncePerDay() {
        // The host's part: a device plays the coin sound; Robolectric's player needs its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Duration 1000 ms with no preparation delay, so the player can start.
        User user = loggedIn();
        MoreActivity more = open(MoreActivity.class);
        assertEquals(View.VISIBLE, more.findViewById(R.id.layout_coin_sign).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.layout_coin_sign_info).getVisibility());

        click(more, R.id.btn_coin_sign);
        assertEquals(View.VISIBLE, more.findViewById(R.id.layout_coin_sign_info).getVisibility());
        assertEquals("5" + AppConfig.COIN_UNIT, text(more, R.id.txt_coin_number));
        TextView coin = more.findViewById(R.id.txt_coin_animation);
        assertEquals("+5", coin.getText().toString());
        // 1.5 s of main-looper time lets the coin animation run, so its rotation has left 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotEquals(0f, coin.getRotation(), 0f);
        // The sign-in reached the server: the user record now holds 5 coins.
        assertEquals(5, user.coins);

        // A second screen on the same day shows the signed state and hides the sign button.
        MoreActivity again = open(MoreActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_coin_sign_info).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.layout_coin_sign).getVisibility());
        assertEquals("5" + AppConfig.COIN_UNIT, text(again, R.id.txt_coin_number));
    }

    /** Logged out, signing opens login for a result. */
    @Test
    public void moreSignLoggedOutOpensLogin() {
        MoreActivity more = open(MoreActivity.class);
        assertEquals(View.VISIBLE, more.findViewById(R.id.layout_coin_sign).getVisibility());
        click(more, R.id.btn_coin_sign);
        // The toast comes first, then login starts for a result rather than as a plain start.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(more).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** About (app name and version), chat, invite and download open their targets. */
    @Test
    public void moreOpensItsTargets() {
        MoreActivity more = open(MoreActivity.class);
        click(more, R.id.btn_menu_about);
        // follow returns the AboutActivity the click started, so its text can be read.
        AboutActivity about = follow(more, AboutActivity.class);
        assertEquals(app().getString(R.string.app_name) + " V " + AppConfig.versionName, text(about, R.id.about_text));

        click(more, R.id.btn_menu_custom_service);
        assertEquals(MQConversationActivity.class.getName(), started(more));
        click(more, R.id.btn_menu_invite);
        assertEquals(MyInviteActivity.class.getName(), started(more));
        click(more, R.id.btn_menu_download);
        // Download opens DOWNLOAD_URL with ACTION_VIEW, not a screen of the app.
        Intent download = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(AppConfig.DOWNLOAD_URL, download.getDataString());
    }

    /** A url loads; err: shows its decoded message; close closes the page. */
    @Test
    public void webPageLoadsUrlAndHandlesAppLinks() throws Exception {
        JSONObject data = new JSONObject();
        // The title goes in as a string resource id, not as text.
        data.put("title", R.string.borrow_protocol_title);
        data.put("url", AppConfig.PROTOCOL_URL);
        WebviewActivity page = open(WebviewActivity.class, new Intent().putExtra("data", data));
        WebView web = page.findViewById(R.id.webview);
        assertEquals(AppConfig.PROTOCOL_URL, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The message is URL-encoded in the link, so the dialog showing the plain text proves the
        // page decodes it.
        client.shouldOverrideUrlLoading(web, "mobile://webview/err:" + URLEncoder.encode("银行卡信息有误", "utf-8"));
        // Runs the posted work that shows the dialog before it is read.
        settle();
        assertEquals("银行卡信息有误", dialog().getContentView().getText().toString());
        assertFalse(page.isFinishing());
        // Only the close link finishes the page; the err link left it open.
        client.shouldOverrideUrlLoading(web, "mobile://webview/close");
        assertTrue(page.isFinishing());
    }

    /** Html without a url loads as it is, not read as a URL's encoded text. */
    @Test
    public void webPageLoadsHtml() {
        JSONObject data = new JSONObject();
        data.put("title", R.string.borrow_protocol_title);
        data.put("html", "<p>协议 #1 100%</p>");
        WebviewActivity page = open(WebviewActivity.class, new Intent().putExtra("data", data));
        WebView web = page.findViewById(R.id.webview);
        // Neither loadUrl nor loadData may be used. The '#' and '%' in the text would change
        // meaning if it were read as encoded URL data, so only the loadDataWithBaseURL text,
        // unchanged, passes.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastLoadData());
        assertEquals("<p>协议 #1 100%</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
