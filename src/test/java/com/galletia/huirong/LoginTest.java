/*
 * Robolectric tests of LoginActivity and ForgotPwdActivity against the test server: showing and
 * refreshing the captcha, requesting the SMS code and its countdown, SMS and password logins, each
 * form's client-side checks and the server's refusals, the protocol page, and the change-phone
 * help. requestSms types the captcha the server issued last so the request passes the server's
 * check. smsRequestRefusesBadInput runs the same refusals on both screens. Client-side refusals
 * show up as toasts and server refusals as MaterialDialog text, read through toast() and
 * dialogText().
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galletia.huirong.Activity.ForgotPwdActivity;
import com.galletia.huirong.Activity.LoginActivity;
import com.galletia.huirong.Activity.WebviewActivity;
import com.galletia.huirong.config.AppConfig;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import apiserver.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ScreenTest {

    /**
     * The login screen as the My tab opens it, for a result, once the start's device-token request
     * has had its reply (two first requests race for the session cookie that holds the captcha).
     */
    private static LoginActivity openLogin() {
        settle();
        return open(LoginActivity.class, new Intent().putExtra("requestCode", AppConfig.MY_INDEX_TO_LOGIN));
    }

    private static String dialogText() {
        // Reads the message of the latest dialog; the cast fails if that dialog is not a
        // MaterialDialog.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** Types a mobile and the captcha shown, and asks for an SMS code. */
    private static void requestSms(Activity screen, String mobile) {
        type(screen, R.id.input_mobile, mobile);
        // server.lastImageCode() is the code the server issued last, which is the captcha on
        // screen.
        type(screen, R.id.input_img_code, server.lastImageCode());
        click(screen, R.id.btn_send_vcode);
    }

    /** The SMS request refuses a missing or malformed mobile, a missing captcha and a wrong one; no code is sent. */
    private static void smsRequestRefusesBadInput(Activity screen, User user) {
        // Each row holds a mobile, a captcha and the expected toast; the rows follow the client's
        // order of checks: empty mobile, malformed mobile, then empty captcha.
        String[][] smsRequests = {{"", "", "请输入您的手机号码！"}, {"12345", "", "手机号码格式不正确！"},
                {user.mobile, "", "请输入图形验证码！"}};
        for (String[] c : smsRequests) {
            type(screen, R.id.input_mobile, c[0]);
            type(screen, R.id.input_img_code, c[1]);
            click(screen, R.id.btn_send_vcode);
            assertEquals(c[2], toast());
        }
        // The user's mobile from the last row is still typed, so a made-up captcha passes the
        // client and is refused by the server in a dialog.
        type(screen, R.id.input_img_code, "????");
        click(screen, R.id.btn_send_vcode);
        assertEquals("图形验证码错误，请重新输入！", dialogText());
        // No SMS was recorded for the user, so none of the refused requests got as far as sending
        // one.
        assertNull(server.lastSms(user.mobile));
    }

    /** Captcha shown and refreshed, SMS code with its countdown, SMS login gives RESULT_OK. */
    @Test
    public void smsLoginReturnsOk() throws Exception {
        LoginActivity login = openLogin();
        ImageView captcha = login.findViewById(R.id.img_code);
        Drawable first = captcha.getDrawable();
        assertNotNull(first);
        String firstCode = server.lastImageCode();
        click(login, R.id.btn_send_img_code);
        // Refreshing replaces the drawable, and the server issues a different code.
        assertNotSame(first, captcha.getDrawable());
        assertNotEquals(firstCode, server.lastImageCode());

        String mobile = newMobile();
        requestSms(login, mobile);
        String code = server.lastSms(mobile);
        assertNotNull(code);
        assertTrue(toast().startsWith("验证码已发送"));
        // During the countdown the send button is disabled, while the login button is enabled once
        // a code has been sent.
        assertFalse(login.findViewById(R.id.btn_send_vcode).isEnabled());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // Sleeping 1.3 s of wall-clock time and then idling the looper lets one countdown tick
        // run, so the button reads 59秒.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("59秒", text(login, R.id.btn_send_vcode));

        type(login, R.id.input_vcode, code);
        click(login, R.id.btn_login);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The SMS login turned the new mobile into a server user.
        assertNotNull(server.users().get(mobile));
    }

    /** The mode buttons swap the forms; a password login gives RESULT_OK. */
    @Test
    public void passwordLoginReturnsOk() {
        User user = newUser("secret1");
        LoginActivity login = openLogin();
        View pwdForm = login.findViewById(R.id.layout_login_with_pwd);
        View smsForm = login.findViewById(R.id.layout_login_with_vcode);
        click(login, R.id.btn_login_with_pwd);
        assertEquals(View.VISIBLE, pwdForm.getVisibility());
        assertEquals(View.GONE, smsForm.getVisibility());
        click(login, R.id.btn_login_with_vcode);
        assertEquals(View.GONE, pwdForm.getVisibility());
        assertEquals(View.VISIBLE, smsForm.getVisibility());
        // The forms toggle both ways; this last click leaves the password form showing for the
        // login below.
        click(login, R.id.btn_login_with_pwd);

        type(login, R.id.input_mobile_pwd, user.mobile);
        type(login, R.id.input_password_pwd, "secret1");
        click(login, R.id.btn_login_pwd);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Each form refuses empty or malformed fields; the server's "n" answers show its msg. */
    @Test
    public void loginRefusesBadInput() {
        User user = newUser("secret1");
        LoginActivity login = openLogin();
        smsRequestRefusesBadInput(login, user);

        requestSms(login, user.mobile);
        // Submitting without the SMS code stops in the client; 000000 then reaches the server and
        // is refused in a dialog.
        click(login, R.id.btn_login);
        assertEquals("请输入验证码！", toast());
        type(login, R.id.input_vcode, "000000");
        click(login, R.id.btn_login);
        assertEquals("验证码错误或已失效！", dialogText());

        click(login, R.id.btn_login_with_pwd);
        type(login, R.id.input_mobile_pwd, user.mobile);
        click(login, R.id.btn_login_pwd);
        assertEquals("请输入登录密码！", toast());
        type(login, R.id.input_password_pwd, "wrong1");
        click(login, R.id.btn_login_pwd);
        // A wrong password is refused by the server in a dialog, and the screen stays open.
        assertEquals("手机号或密码错误！", dialogText());
        assertFalse(login.isFinishing());
    }

    /** The protocol button opens the web page; the change-phone dialog offers the chat. */
    @Test
    public void protocolPageAndChangePhoneHelp() {
        LoginActivity login = openLogin();
        click(login, R.id.btn_protocol);
        WebviewActivity page = follow(login, WebviewActivity.class);
        assertEquals("借款协议", text(page, R.id.nav_title));
        // The web view loads AppConfig.PROTOCOL_URL under the title checked above.
        assertEquals(AppConfig.PROTOCOL_URL, shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // nav_right_btn opens the help dialog, and its positive button starts the chat screen.
        click(login, R.id.nav_right_btn);
        assertTrue(dialogText().contains("更换手机号"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        follow(login, MQConversationActivity.class);
    }

    /** Captcha, SMS code and a new password; a password login then works with it. */
    @Test
    public void forgotPasswordSetsANewOne() {
        User user = newUser("oldpass1");
        LoginActivity login = openLogin();
        click(login, R.id.btn_login_with_pwd);
        // The forgot link is on the password form, which is why that form is opened first.
        click(login, R.id.btn_forgot_pwd);
        ForgotPwdActivity forgot = follow(login, ForgotPwdActivity.class);
        assertNotNull(((ImageView) forgot.findViewById(R.id.img_code)).getDrawable());

        requestSms(forgot, user.mobile);
        assertNotNull(server.lastSms(user.mobile));
        assertFalse(forgot.findViewById(R.id.btn_send_vcode).isEnabled());
        type(forgot, R.id.input_vcode, server.lastSms(user.mobile));
        // A 5-character password fails the client's 6-character minimum before any request is
        // sent.
        type(forgot, R.id.input_password, "12345");
        click(forgot, R.id.btn_submit);
        assertEquals("密码至少为6位！", toast());
        type(forgot, R.id.input_password, "newpass1");
        click(forgot, R.id.btn_submit);
        // Success closes the reset screen, leaving the login screen still on its password form.
        assertTrue(forgot.isFinishing());

        type(login, R.id.input_mobile_pwd, user.mobile);
        type(login, R.id.input_password_pwd, "newpass1");
        click(login, R.id.btn_login_pwd);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** The reset refuses empty or malformed fields; a wrong SMS code shows the server's msg, a refusal without one a bare warning. */
    @Test
    public void forgotPasswordRefusesBadInput() {
        User user = newUser("oldpass1");
        // settle() runs before opening for the same cookie reason as in openLogin.
        settle();
        ForgotPwdActivity forgot = open(ForgotPwdActivity.class, new Intent());
        smsRequestRefusesBadInput(forgot, user);

        requestSms(forgot, user.mobile);
        click(forgot, R.id.btn_submit);
        assertEquals("请输入验证码！", toast());
        type(forgot, R.id.input_vcode, "000000");
        click(forgot, R.id.btn_submit);
        // The client asks for a password before the wrong code is sent to the server.
        assertEquals("请设置登录密码！", toast());
        type(forgot, R.id.input_password, "newpass1");
        click(forgot, R.id.btn_submit);
        assertEquals("验证码错误或已失效！", dialogText());
        assertFalse(forgot.isFinishing());
        // After the refusal, the server-side user keeps the old password.
        assertEquals("oldpass1", user.password);

        // The next submit gets a one-off refusal, and the dialog shows the missing msg as empty
        // text.
        serverAnswersOnce("account.resetPwd", "{status:'n'}");
        click(forgot, R.id.btn_submit);
        assertEquals("", dialogText());
        assertFalse(forgot.isFinishing());
    }
}
