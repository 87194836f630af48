/*
 * Robolectric tests of the bank-card, binding, mobile/JD authorisation and service-password
 * screens, run against the test server's User record. Each test starts from a fresh logged-in user
 * with a real name and ID number. It sets server-side fields such as bankcard, loan or jxl before
 * opening a screen, and checks both what the screen shows and what the server stored. Local
 * refusals come back as toasts and the server's "n" answers as dialogs, and the small helpers at
 * the end read whichever is newest.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.Activity.BorrowDetailActivity;
import com.galletia.huirong.Activity.MyDataAuthActivity;
import com.galletia.huirong.Activity.MyDataBankActivity;
import com.galletia.huirong.Activity.MyDataBankBindActivity;
import com.galletia.huirong.Activity.MyIndexActivity;
import com.galletia.huirong.Activity.ResetMobilePwdActivity;
import com.galletia.huirong.Activity.WebviewActivity;
import com.galletia.huirong.config.AppConfig;

import apiserver.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BankAuthTest extends ScreenTest {

    /**
     * Recreated before every test, so server-side changes do not carry over between tests.
     */
    private User user;

    @Before
    public void signIn() {
        user = newUser("pass123");
        user.realName = "张三";
        user.idNumber = "11010119900307123X";
        login(user);
    }

    /** The bound card shows with its bank, number and logo; unbind asks first, then unbinds and closes. */
    @Test
    public void bankCardShownAndUnbound() {
        // The card is stored on the server before the screen opens, so the first load shows it.
        user.bankcard = JSONObject.parseObject("{bank_code:'ICBC',bank_name:'中国工商银行',bank_color:'#C7162E',"
                + "bank_no:'6222020200001234567',bank_card:'**** **** **** 4567',mobile:'" + user.mobile + "'}");
        MyDataBankActivity screen = open(MyDataBankActivity.class);
        assertEquals("中国工商银行", text(screen, R.id.bank_name));
        assertEquals("**** **** **** 4567", text(screen, R.id.bank_no));
        ImageView logo = screen.findViewById(R.id.bank_logo);
        // bank_code ICBC selects the ICBC drawable; the shadow tells which resource built the
        // drawable.
        assertEquals(R.drawable.img_bank_icbc, shadowOf(logo.getDrawable()).getCreatedFromResId());

        assertEquals(screen.getString(R.string.dialog_content_unbind_bankcard), dialogAfter(screen, R.id.btn_submit));
        // Unbinding happens only after the confirmation; then the screen finishes and the server's
        // card is gone.
        confirm();
        assertTrue(screen.isFinishing());
        assertNull(user.bankcard);
    }

    /** The bank screen's "n" answers: no card opens the My tab with the message; a refused unbind shows it. */
    @Test
    public void bankScreenShowsTheServersRefusals() {
        MyDataBankActivity screen = open(MyDataBankActivity.class);
        // With no card the screen toasts and sends the user to the My tab.
        assertEquals("您还没有绑定银行卡！", ShadowToast.getTextOfLatestToast());
        assertEquals(MyIndexActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        user.bankcard = JSONObject.parseObject("{bank_code:'CMB',bank_name:'招商银行',bank_color:'#C8161E',bank_card:'**** 1234'}");
        // Any non-null loan, even an empty one, makes the server refuse the unbind; the screen
        // stays open.
        user.loan = new JSONObject();
        screen = open(MyDataBankActivity.class);
        click(screen, R.id.btn_submit);
        confirm();
        assertEquals("您有未结清的借款，暂不能解绑银行卡！", dialogText());
        assertFalse(screen.isFinishing());
    }

    /** Name, ID and mobile prefilled; the bank picked from the list; the code sent; the card bound and then shown. */
    @Test
    public void cardBoundWithTheSmsCode() {
        MyDataBankBindActivity screen = open(MyDataBankBindActivity.class);
        // Name and ID show as hints, not text; the mobile is filled in as editable text.
        assertEquals("张三", hint(screen, R.id.input_real_name));
        assertEquals("11010119900307123X", hint(screen, R.id.input_id_no));
        assertEquals(user.mobile, text(screen, R.id.input_bank_mobile));

        type(screen, R.id.input_bank_no, "6225880112345678");
        // Position 2 of the bank list is the China Construction Bank entry.
        pickBank(screen, 2);
        assertEquals("中国建设银行", text(screen, R.id.input_bank_name));
        click(screen, R.id.btn_send_vcode);
        assertFalse(screen.findViewById(R.id.btn_send_vcode).isEnabled());
        // 1.1 s of real time moves the 60-second countdown one tick, to 59.
        sleep(1100);
        assertEquals("59秒", text(screen, R.id.btn_send_vcode));

        // server.lastSms gives the code the server sent to this mobile.
        type(screen, R.id.input_vcode, server.lastSms(user.mobile));
        click(screen, R.id.btn_submit);
        assertTrue(screen.isFinishing());

        MyDataBankActivity bank = open(MyDataBankActivity.class);
        assertEquals("中国建设银行", text(bank, R.id.bank_name));
        // Only the last four digits stay visible: 6225880112345678 shows as "**** **** **** 5678".
        assertEquals("**** **** **** 5678", text(bank, R.id.bank_no));
    }

    /** Code request and submit refuse each missing or malformed field; the server's "n" shows in a dialog. */
    @Test
    public void bindRefusesMissingFieldsAndShowsTheServersRefusals() {
        MyDataBankBindActivity screen = open(MyDataBankBindActivity.class);
        // The checks run in this order: card number, bank, mobile present, mobile format, and, on
        // submit, that a code was requested.
        assertEquals("请输入您的银行卡账号！", toastAfter(screen, R.id.btn_send_vcode));
        type(screen, R.id.input_bank_no, "62258801");
        assertEquals("请选择银行名称！", toastAfter(screen, R.id.btn_send_vcode));
        pickBank(screen, 0);
        type(screen, R.id.input_bank_mobile, "");
        assertEquals("请输入银行卡预留手机号！", toastAfter(screen, R.id.btn_send_vcode));
        // Ten digits fails the local mobile format check.
        type(screen, R.id.input_bank_mobile, "1381234567");
        assertEquals("手机号码格式不正确！", toastAfter(screen, R.id.btn_send_vcode));
        type(screen, R.id.input_bank_mobile, user.mobile);
        assertEquals("请先获取验证码！", toastAfter(screen, R.id.btn_submit));
        // With every local check passed, the eight-digit card number reaches the server, whose
        // refusal comes back as a dialog.
        assertEquals("银行卡号格式不正确！", dialogAfter(screen, R.id.btn_send_vcode));

        type(screen, R.id.input_bank_no, "6225880112345678");
        click(screen, R.id.btn_send_vcode);
        assertEquals("请输入预留手机接收到的验证码！", toastAfter(screen, R.id.btn_submit));
        type(screen, R.id.input_vcode, "abc");
        // A wrong code is refused by the server in a dialog; the screen stays open and no card is
        // stored.
        assertEquals("验证码错误或已失效！", dialogAfter(screen, R.id.btn_submit));
        assertFalse(screen.isFinishing());
        assertNull(user.bankcard);
    }

    /** The mobile step; a 598 shows the captcha row; with it the next step shows; the protocol page; skip. */
    @Test
    public void authorisationStepsThroughTheCaptcha() {
        // The server's service password; a typed password has to match it.
        user.jxl.put("service_pwd", "123456");
        MyDataAuthActivity screen = open(MyDataAuthActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_auth_mobile).getVisibility());
        assertEquals(screen.getString(R.string.nav_title_my_data_auth_mobile), text(screen, R.id.nav_title));
        assertEquals(user.mobile + "（不可更改）", hint(screen, R.id.input_mobile));

        type(screen, R.id.input_auth_mobile_pwd, "123456");
        click(screen, R.id.btn_submit);
        // The correct password moves the screen to the code step.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_auth_mobile_vcode).getVisibility());
        type(screen, R.id.input_auth_mobile_vcode, server.lastSms(user.mobile));
        click(screen, R.id.btn_submit);
        // A correct code marks the mobile step done on the server and moves on to the JD step.
        assertEquals("Y", user.jxl.getString("mobile"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_auth_jingdong).getVisibility());

        click(screen, R.id.link_protocol_jd);
        WebviewActivity page = follow(screen, WebviewActivity.class);
        assertEquals(screen.getString(R.string.jxl_protocol_title), text(page, R.id.nav_title));
        // The protocol page gets the user's mobile as a query parameter.
        assertEquals(AppConfig.JXL_PROTOCOL_URL + "/?user=" + user.mobile,
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        click(screen, R.id.btn_jump_jingdong);
        // Skipping the JD step goes straight to the borrow detail screen.
        assertEquals(BorrowDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The step follows what is done; empty credentials, a missing consent and the server's "n" answers are shown. */
    @Test
    public void authorisationRefusesEmptyCredentials() {
        user.jxl.put("service_pwd", "123456");
        MyDataAuthActivity screen = open(MyDataAuthActivity.class);
        assertEquals("请输入密码！", toastAfter(screen, R.id.btn_submit));
        type(screen, R.id.input_auth_mobile_pwd, "654321");
        // The first tap clears the consent box; the second tap, after the check, ticks it again.
        click(screen, R.id.txt_checkbox_protocol_mobile);
        assertEquals("请同意《用户信息收集授权协议》", toastAfter(screen, R.id.btn_submit));
        click(screen, R.id.txt_checkbox_protocol_mobile);
        // The wrong password reaches the server, and this screen shows that refusal as a toast,
        // not a dialog.
        assertEquals("服务密码错误！", toastAfter(screen, R.id.btn_submit));
        type(screen, R.id.input_auth_mobile_pwd, "123456");
        click(screen, R.id.btn_submit);
        assertEquals("请输入验证码！", toastAfter(screen, R.id.btn_submit));
        type(screen, R.id.input_auth_mobile_vcode, "abc");
        assertEquals("验证码错误，请重新输入！", toastAfter(screen, R.id.btn_submit));
        // Failed code attempts leave the server's mobile step undone.
        assertEquals("N", user.jxl.getString("mobile"));

        // Changing the server record and reopening shows that the first visible step follows the
        // stored progress.
        user.jxl.put("mobile", "Y");
        screen = open(MyDataAuthActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_auth_jingdong).getVisibility());
        assertEquals("请输入账号！", toastAfter(screen, R.id.btn_submit));
        type(screen, R.id.input_auth_jingdong_account, "jd_user");
        assertEquals("请输入密码！", toastAfter(screen, R.id.btn_submit));

        user.jxl.put("jingdong", "Y");
        screen = open(MyDataAuthActivity.class);
        // With both steps done, only the completed layout shows and submit is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_auth_completed).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_submit).getVisibility());
    }

    /** From the authorisation's forgot: refused before a code; the code sent; the new password set. */
    @Test
    public void servicePasswordReset() {
        MyDataAuthActivity auth = open(MyDataAuthActivity.class);
        click(auth, R.id.btn_forgot_pwd);
        ResetMobilePwdActivity screen = follow(auth, ResetMobilePwdActivity.class);
        assertEquals(user.mobile + "（不可更改）", hint(screen, R.id.input_mobile));

        type(screen, R.id.input_auth_mobile_vcode, "123456");
        type(screen, R.id.input_auth_mobile_pwd, "246810");
        // Filled fields are not enough; the screen refuses until a code has been requested.
        assertEquals("请先获取验证码！", toastAfter(screen, R.id.btn_submit));

        click(screen, R.id.btn_auth_mobile_vcode);
        assertFalse(screen.findViewById(R.id.btn_auth_mobile_vcode).isEnabled());
        sleep(1100);
        assertEquals("59秒", text(screen, R.id.btn_auth_mobile_vcode));
        type(screen, R.id.input_auth_mobile_vcode, server.lastSms(user.mobile));
        click(screen, R.id.btn_submit);
        assertTrue(screen.isFinishing());
        // The new password is now the one the server stores.
        assertEquals("246810", user.jxl.getString("service_pwd"));
    }

    /** The reset refuses an empty code or password; the server's "n" answer shows in a dialog. */
    @Test
    public void servicePasswordResetRefusals() {
        user.jxl.put("token", "t1");
        JSONObject authInfo = JSONObject.parseObject("{token:'t1',provider:'chinamobile',mobile:'" + user.mobile + "'}");
        // Opened directly with the authorisation data the screen expects; its token matches the
        // one on the server.
        ResetMobilePwdActivity screen = open(ResetMobilePwdActivity.class, new Intent().putExtra("data", authInfo));
        click(screen, R.id.btn_auth_mobile_vcode);
        assertEquals("请输入验证码！", toastAfter(screen, R.id.btn_submit));
        type(screen, R.id.input_auth_mobile_vcode, "abc");
        // The code is checked for presence before the password, and both before anything is sent.
        assertEquals("请输入新的服务密码！", toastAfter(screen, R.id.btn_submit));
        type(screen, R.id.input_auth_mobile_pwd, "246810");
        assertEquals("验证码错误或已失效！", dialogAfter(screen, R.id.btn_submit));
        assertFalse(screen.isFinishing());
        // The refused reset left the server's service password unset.
        assertNull(user.jxl.getString("service_pwd"));
    }

    private static String toastAfter(Activity screen, int id) {
        click(screen, id);
        // Returns the latest toast of the test; if the click shows none, an older toast's text
        // comes back.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The bank list dialog: the user taps the bank at position i. */
    private static void pickBank(Activity screen, int i) {
        click(screen, R.id.btn_bank_select);
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Lets the list lay out its rows; findViewHolderForAdapterPosition returns null for rows
        // not yet laid out.
        settle();
        list.getRecyclerView().findViewHolderForAdapterPosition(i).itemView.performClick();
        settle();
    }

    private static String dialogAfter(Activity screen, int id) {
        click(screen, id);
        return dialogText();
    }

    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    private static String dialogText() {
        // Reads the newest dialog, so a step that opens none returns an older dialog's text.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static String hint(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getHint().toString();
    }

    /** Real time for the countdown's timer, then its posts on the main looper. */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of being ignored.
            throw new AssertionError(e);
        }
        // Runs the countdown's posts that became due during the wait.
        settle();
    }
}
