/*
 * Robolectric tests of the invite feature: the web invite page and its JavaScript bridge, the
 * invited-users history, the bonus screen, the bonus log list, the withdrawal screen, and the
 * answers shown when logged out or refused. invitingUser seeds one User with 12 invited users, 12
 * log entries and the figures 220.00 total, 105.00 withdrawn and 115.00 balance, then logs in, so
 * every amount asserted below traces back to those numbers. Several tests edit user.invite between
 * screen opens to move the balance across the 50.00 withdrawal minimum. toast() takes and clears
 * the latest toast so that later checks never see older ones.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.Activity.MoreActivity;
import com.galletia.huirong.Activity.MyIndexActivity;
import com.galletia.huirong.Activity.MyInviteActivity;
import com.galletia.huirong.Activity.MyInviteBonusActivity;
import com.galletia.huirong.Activity.MyInviteBonusHistoryActivity;
import com.galletia.huirong.Activity.MyInviteBonusWithdrawActivity;
import com.galletia.huirong.Activity.MyInviteHistoryActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import apiserver.ApiServer;
import apiserver.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class InviteTest extends ScreenTest {

    /**
     * A logged-in user, with a bank card or not, who has invited 12 users (step 1 to 3 in turn) and
     * has 11 rewards and a paid withdrawal of 105.00 in the stand-in's state: a balance of 115.00.
     */
    private static User invitingUser(boolean withCard) throws InterruptedException {
        User user = newUser("abc123");
        JSONArray users = new JSONArray(), logs = new JSONArray();
        // The step cycles as 1 + i % 3: i=0 gives 1, i=1 gives 2, i=2 gives 3, and i=3 starts over
        // at 1; the masked mobiles end in 1000 through 1011.
        for (int i = 0; i < 12; i++) {
            JSONObject invited = new JSONObject();
            invited.put("mobile", "138****" + (1000 + i));
            invited.put("step", 1 + i % 3);
            invited.put("time", "2026-12-01 10:00:00");
            users.add(invited);
            // Only the first 11 users add a reward, so with the withdrawal appended the log holds
            // 12 entries, the same count as the users.
            if (i < 11) logs.add(bonusLog("邀请奖励", "+20.00", ""));
        }
        // The withdrawal is the only entry with a status colour; the rewards' empty colour leaves
        // the layout's default in place.
        logs.add(bonusLog("提现", "-105.00", "#53a93f"));
        user.invite.put("users", users);
        user.invite.put("logs", logs);
        // The figures are set directly rather than summed from the logs, though they agree: 11
        // rewards of 20.00 give 220.00, and 220.00 - 105.00 leaves the 115.00 balance.
        user.invite.put("total", 220.0);
        user.invite.put("withdrawn", 105.0);
        user.invite.put("balance", 115.0);
        // The card is what lets a withdrawal proceed; without it, the bonus screen answers
        // withdraw with the bind-card toast.
        if (withCard) {
            JSONObject card = new JSONObject();
            card.put("bank_name", "招商银行");
            card.put("bank_no", "6225880112345678");
            user.bankcard = card;
        }
        // Login comes after seeding. Later tests edit user.invite after login and the next screen
        // shows the change, so the server reads this same object.
        login(user);
        return user;
    }

    private static JSONObject bonusLog(String type, String amount, String statusColor) {
        JSONObject log = new JSONObject();
        log.put("type", type);
        log.put("amount", amount);
        // remarks simply repeats the type.
        log.put("remarks", type);
        log.put("time", "2026-12-02 10:00:00");
        log.put("status", "已到账");
        log.put("status_color", statusColor);
        return log;
    }

    /** The invite screen as the More tab opens it. */
    private static MyInviteActivity openInvite() {
        // Going through MoreActivity's menu entry tests that link as well.
        MoreActivity more = open(MoreActivity.class);
        click(more, R.id.btn_menu_invite);
        return follow(more, MyInviteActivity.class);
    }

    /** What the page's script does when a link is tapped: window.AndroidBridge.send("redirectTo", data). */
    private static void pageRedirects(MyInviteActivity invite, String page) {
        BridgeWebView web = invite.findViewById(R.id.webview);
        // Robolectric's WebView shadow keeps every interface added under a name, so the test can
        // call send directly instead of running the page's script.
        BridgeWebView.PageInterface bridge = (BridgeWebView.PageInterface) shadowOf(web).getJavascriptInterface("AndroidBridge");
        // The data is JSON with a single page key; its value (for example my_invite_bonus or
        // invite) selects what the screen does.
        bridge.send("redirectTo", "{\"page\":\"" + page + "\"}");
        // Callers follow or check started screens only after this settle().
        settle();
    }

    private static int colour(View row, int id) {
        // getCurrentTextColor returns the resolved colour int, which is compared against
        // Color.parseColor values.
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    /** The latest toast's text, taken (a later check sees only later toasts). */
    private static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** invite.my loads the page, dataInit gets the figures, the page's links and the invite button act. */
    @Test
    public void invitePageGetsFiguresAndRedirects() throws InterruptedException {
        invitingUser(false);
        MyInviteActivity invite = openInvite();
        BridgeWebView web = invite.findViewById(R.id.webview);
        // Opening the screen loads ApiServer.base() + "/page/invite" into the WebView.
        assertEquals(ApiServer.base() + "/page/invite", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, invite.findViewById(R.id.btn_invite).getVisibility());

        // onPageFinished is called by hand because no page really loads; the screen answers by
        // evaluating a script that calls the page's dataInit handler with the figures.
        shadowOf(web).getWebViewClient().onPageFinished(web, ApiServer.base() + "/page/invite");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The figures arrive as JSON escaped inside the script string, hence the escaped quotes:
        // 115.00 is the balance, 220.00 the total, and 12 the length of the users array.
        assertTrue(script, script.contains("bridgeHandlers[\"dataInit\"]"));
        assertTrue(script, script.contains("\\\"amount\\\":\\\"115.00\\\""));
        assertTrue(script, script.contains("\\\"amount_total\\\":\\\"220.00\\\""));
        assertTrue(script, script.contains("\\\"people\\\":12"));

        pageRedirects(invite, "my_invite_bonus");
        MyInviteBonusActivity bonus = follow(invite, MyInviteBonusActivity.class);
        // The bonus screen shows the balance with the ¥ sign.
        assertEquals("¥115.00", text(bonus, R.id.bonus_balance));

        pageRedirects(invite, "invite");
        // The invite redirect shares through a chooser; the wrapped intent's EXTRA_TEXT holds the
        // invite page path with a from= query.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/page/invite?from="));

        // The native invite button opens the same kind of chooser.
        click(invite, R.id.btn_invite);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(invite).getNextStartedActivity().getAction());
    }

    /** The history header comes from the invite page's figures; rows page in, steps marked up to the one reached. */
    @Test
    public void inviteHistoryPagesAndMarksSteps() throws InterruptedException {
        invitingUser(false);
        MyInviteActivity invite = openInvite();
        pageRedirects(invite, "my_invite_history");
        MyInviteHistoryActivity history = follow(invite, MyInviteHistoryActivity.class);
        assertEquals("¥220.00", text(history, R.id.bonus_amount));
        assertEquals("已邀请12人", text(history, R.id.invited_people));

        ListView list = history.findViewById(R.id.invite_history_listview);
        // The first page shows 10 of the 12 users; a pull loads the remaining 2.
        assertEquals(10, list.getCount());
        View second = row(list, 1);   // step 2 reached
        // The second user's row takes #ffcc32 and the active icon on step 1, while step_title_2
        // stays #a0a0a0.
        assertEquals(Color.parseColor("#ffcc32"), colour(second, R.id.step_title_1));
        assertEquals(Color.parseColor("#a0a0a0"), colour(second, R.id.step_title_2));
        assertEquals(R.drawable.img_icon_circle_yes_active,
                shadowOf(((ImageView) second.findViewById(R.id.step_icon_1)).getDrawable()).getCreatedFromResId());
        assertEquals("首次借款", ((TextView) second.findViewById(R.id.step_title_1)).getText().toString());

        pullUp(list);
        assertEquals(12, list.getCount());
        // A second pull finds nothing more: the count stays at 12 and the end-of-list toast shows.
        pullUp(list);
        assertEquals(12, list.getCount());
        assertEquals("已经扯到底了，没有更多了！", toast());
    }

    /** The bonus figures and the withdraw tip from invite.myBonus; history opens the bonus history. */
    @Test
    public void bonusShowsFiguresAndOpensHistory() throws InterruptedException {
        invitingUser(false);
        MyInviteBonusActivity bonus = open(MyInviteBonusActivity.class);
        assertEquals("共邀请12人", text(bonus, R.id.invited_people_total));
        // The monthly figure is matched by pattern, because it depends on the seeded times
        // relative to when the test runs.
        assertTrue(text(bonus, R.id.invited_people_current_month).matches("本月成功邀请\\d+人"));
        assertEquals("¥115.00", text(bonus, R.id.bonus_balance));
        assertEquals("¥220.00", text(bonus, R.id.bonus_total));
        assertEquals("¥105.00", text(bonus, R.id.already_withdraw));
        // The tip names 50.00, the same minimum at which the withdraw button is enabled.
        assertTrue(text(bonus, R.id.tip_withdraw).contains("超过50.00元时即可全额提取"));
        assertTrue(bonus.findViewById(R.id.btn_withdraw).isEnabled());

        click(bonus, R.id.btn_bonus_history);
        follow(bonus, MyInviteBonusHistoryActivity.class);
    }

    /** Withdraw is enabled only at or above the minimum; without a bank card it says to bind one. */
    @Test
    public void withdrawNeedsMinimumAndCard() throws InterruptedException {
        User user = invitingUser(false);
        MyInviteBonusActivity bonus = open(MyInviteBonusActivity.class);
        // Without a card, the withdraw click only toasts and starts nothing.
        click(bonus, R.id.btn_withdraw);
        assertEquals("您还没有绑定银行卡，绑卡后才能提现哦！", toast());
        assertNull(shadowOf(bonus).getNextStartedActivity());

        // 49.99 and 50.0 bracket the minimum: the button is disabled just below it and enabled at
        // it, and each fresh open reads the edited balance.
        user.invite.put("balance", 49.99);
        assertFalse(open(MyInviteBonusActivity.class).findViewById(R.id.btn_withdraw).isEnabled());
        user.invite.put("balance", 50.0);
        assertTrue(open(MyInviteBonusActivity.class).findViewById(R.id.btn_withdraw).isEnabled());
    }

    /** The bonus log pages in; amounts coloured by sign, a status coloured when it has a colour. */
    @Test
    public void bonusHistoryPagesAndColours() throws InterruptedException {
        invitingUser(false);
        MyInviteBonusHistoryActivity logs = open(MyInviteBonusHistoryActivity.class);
        ListView list = logs.findViewById(R.id.bonus_logs_listview);
        // 10 rows load first and 12 after one pull, matching the 12 seeded log entries.
        assertEquals(10, list.getCount());
        pullUp(list);
        assertEquals(12, list.getCount());

        // Row 0 is the first reward, and row 11 is the withdrawal appended last.
        View reward = row(list, 0), withdrawal = row(list, 11);   // the withdrawal, status in #53a93f
        // A freshly inflated row gives the layout's default status colour, which a log with an
        // empty status_color keeps.
        View laidOut = LayoutInflater.from(logs).inflate(R.layout.listview_bonus_logs, null);
        assertEquals("邀请奖励", ((TextView) reward.findViewById(R.id.log_type)).getText().toString());
        // Positive amounts are shown in #53a93f and negative ones in #fb6e52.
        assertEquals(Color.parseColor("#53a93f"), colour(reward, R.id.log_amount));
        assertEquals(colour(laidOut, R.id.log_status), colour(reward, R.id.log_status));
        assertEquals("-105.00", ((TextView) withdrawal.findViewById(R.id.log_amount)).getText().toString());
        assertEquals(Color.parseColor("#fb6e52"), colour(withdrawal, R.id.log_amount));
        assertEquals(Color.parseColor("#53a93f"), colour(withdrawal, R.id.log_status));
    }

    /** Withdraw shows amount, fee and what arrives; confirm closes it and the bonus screen shows the new balance. */
    @Test
    public void withdrawShowsArrivalAndUpdatesBonus() throws InterruptedException {
        invitingUser(true);
        // kept by its controller: the bonus screen pauses under the withdraw dialog and resumes when it closes
        ActivityController<MyInviteBonusActivity> controller =
                Robolectric.buildActivity(MyInviteBonusActivity.class, new Intent(app(), MyInviteBonusActivity.class)).setup();
        MyInviteBonusActivity bonus = controller.get();
        setTopActivity(bonus);
        settle();
        click(bonus, R.id.btn_withdraw);
        controller.pause();
        MyInviteBonusWithdrawActivity withdraw = follow(bonus, MyInviteBonusWithdrawActivity.class);
        assertEquals("¥115.00", text(withdraw, R.id.txt_withdraw_amount));
        // A fee of 2.00 taken from 115.00 leaves 113.00 to arrive, the amount that the confirm
        // toast repeats.
        assertEquals("¥2.00", text(withdraw, R.id.input_fee));
        assertEquals("¥113.00", text(withdraw, R.id.input_arrival_amount));
        // The card appears as the input's hint: the number, then the bank name in full-width
        // brackets.
        assertEquals("6225880112345678（招商银行）", ((TextView) withdraw.findViewById(R.id.input_bank_card)).getHint().toString());

        click(withdraw, R.id.btn_confirm);
        assertTrue(withdraw.isFinishing());
        assertEquals("提现申请已提交，审核后将到账113.00元", toast());

        // After the resume and settle(), the balance reads 0.00, withdrawn reads 220.00 (105.00 +
        // 115.00), and the button is disabled because 0.00 is below the minimum.
        controller.resume();
        settle();
        assertEquals("¥0.00", text(bonus, R.id.bonus_balance));
        assertEquals("¥220.00", text(bonus, R.id.already_withdraw));
        assertFalse(bonus.findViewById(R.id.btn_withdraw).isEnabled());
    }

    /** Logged out: invite and bonus go to the my tab with the msg, both lists show it (a list's "n" without one, empty). A refused withdrawal warns and stays. */
    @Test
    public void refusedAnswers() throws InterruptedException {
        // Nobody is logged in here, so the invite screen sends the user to MyIndexActivity with
        // the server's message and hides the invite button.
        MyInviteActivity invite = openInvite();
        assertEquals(MyIndexActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请先登录", toast());
        assertEquals(View.GONE, invite.findViewById(R.id.btn_invite).getVisibility());

        MyInviteBonusActivity bonus = open(MyInviteBonusActivity.class);
        assertEquals(MyIndexActivity.class.getName(), shadowOf(bonus).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请先登录", toast());

        // The bonus history only shows the toast.
        open(MyInviteBonusHistoryActivity.class);
        assertEquals("请先登录", toast());
        JSONObject figures = new JSONObject();
        figures.put("amount_total", "0.00");
        // MyInviteHistoryActivity takes its header figures from the data extra, here a minimal
        // object holding only amount_total.
        open(MyInviteHistoryActivity.class, new Intent().putExtra("data", figures));
        assertEquals("请先登录", toast());
        // A one-off n reply with no msg leaves the toast text empty.
        serverAnswersOnce("invite.history", "{status:'n'}");
        open(MyInviteHistoryActivity.class, new Intent().putExtra("data", figures));
        assertEquals("", toast());

        // Logging in with a card lets withdraw start the withdrawal screen; that intent is kept so
        // the screen can be opened after the balance changes.
        User user = invitingUser(true);
        MyInviteBonusActivity ready = open(MyInviteBonusActivity.class);
        click(ready, R.id.btn_withdraw);
        Intent next = shadowOf(ready).getNextStartedActivity();
        // Lowering the balance to 20.0 after the intent exists makes the server refuse on confirm:
        // the screen stays open under a MaterialDialog carrying the minimum message.
        user.invite.put("balance", 20.0);
        MyInviteBonusWithdrawActivity withdraw = open(MyInviteBonusWithdrawActivity.class, next);
        click(withdraw, R.id.btn_confirm);
        assertFalse(withdraw.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        assertTrue(((MaterialDialog) dialog).getContentView().getText().toString().startsWith("奖金满50.00元才能提现"));
    }
}
