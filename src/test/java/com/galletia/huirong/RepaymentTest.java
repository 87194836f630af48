/*
 * Checks the repayment tab, its amount form and the confirm screen against the test server, using
 * one prepared borrower with a bound card and a loan of 1000. The tab is opened, its texts and
 * buttons are read, and each action is followed to the activity it starts, whose intent extras
 * carry the figures on. Warnings come from MaterialDialogs read by dialogSays. The static helpers
 * build the borrower and the card and check dialogs and started intents.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.Activity.BorrowRenewActivity;
import com.galletia.huirong.Activity.MyDataBankBindActivity;
import com.galletia.huirong.Activity.RepaymentActivity;
import com.galletia.huirong.Activity.RepaymentConfirmActivity;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import apiserver.ApiServer;
import apiserver.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;


public class RepaymentTest extends ScreenTest {

    /** A logged-in user with a bound card and a loan of 1000 for 14 days that started daysAgo. */
    static User borrower(int daysAgo) {
        User user = newUser("pass1234");
        user.bankcard = card();
        JSONObject loan = new JSONObject();
        // The borrow code is tied to the user's mobile, so each new user gets its own.
        loan.put("borrow_code", "HR" + user.mobile);
        loan.put("amount", 1000);
        loan.put("period", 14);
        loan.put("rate", 0.005);
        // A principal of 1000 plus a fee of 70 gives the 1070 due that the tab shows.
        loan.put("fee", 70.0);
        loan.put("total", 1070.0);
        loan.put("repaid", 0.0);
        // end_date is start_date plus the 14-day period. borrower(3) leaves 11 days to run, while
        // borrower(20) ended 6 days ago, which the overdue test expects as 6 days overdue.
        loan.put("start_date", LocalDate.now().minusDays(daysAgo).toString());
        loan.put("end_date", LocalDate.now().minusDays(daysAgo).plusDays(14).toString());
        loan.put("add_time", User.now());
        loan.put("renewals", 0);
        loan.put("logs", new JSONArray());
        user.loan = loan;
        login(user);
        return user;
    }

    static JSONObject card() {
        JSONObject card = new JSONObject();
        card.put("bank_code", "ICBC");
        card.put("bank_name", "工商银行");
        card.put("bank_no", "6222020200001234");
        card.put("mobile", "13900001234");
        return card;
    }

    /** The warning dialog now showing says this; it is dismissed. */
    static MaterialDialog dialogSays(String text) {
        // The latest dialog must be a MaterialDialog that is still showing. It is returned after
        // dismissal so positive can still press its button, which the chat and bind-card checks
        // rely on.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text, dialog.getContentView().getText().toString());
        dialog.dismiss();
        return dialog;
    }

    static void positive(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    /**
     * Takes the next started activity, checks its component class by name, and returns it through
     * parcelled.
     */
    static Intent started(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return parcelled(next);
    }

    /** The running loan shows; the full amount opens the confirm screen; chat and renew. */
    @Test
    public void repaymentTabShowsLoanAndOpensConfirmChatAndRenew() {
        User user = borrower(3);
        RepaymentActivity tab = open(RepaymentActivity.class);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_refund_info).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.layout_no_content).getVisibility());
        assertEquals("借款金额：1000.00元", text(tab, R.id.borrow_amount));
        assertEquals("借款期限：14天", text(tab, R.id.borrow_period));
        assertEquals("应还金额：1070.00元", text(tab, R.id.repayment_amount));
        assertEquals("还款日期：" + user.loan.getString("end_date"), text(tab, R.id.borrow_end_date));
        assertEquals("已还金额：0.00元", text(tab, R.id.already_repayment_amount));
        assertEquals("还款中", text(tab, R.id.borrow_status));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_borrow_renew).getVisibility());

        // Opening the form fills in the full 1070.00 due. Entering it unchanged starts the confirm
        // screen with the amount, card and borrow code in the data extra.
        click(tab, R.id.btn_repayment);
        assertEquals("1070.00", text(tab, R.id.input_repayment_amount));
        click(tab, R.id.btn_repayment_amount_enter);
        Map<?, ?> data = (Map<?, ?>) started(tab, RepaymentConfirmActivity.class).getExtras().get("data");
        assertEquals(1070.0, data.get("amount"));
        assertEquals("6222020200001234", data.get("bankNo"));
        assertEquals("工商银行", data.get("bankName"));
        assertEquals(user.loan.getString("borrow_code"), data.get("borrowCode"));

        // Chat goes through a warning dialog first; only its positive button starts the
        // conversation screen.
        click(tab, R.id.btn_customer_service);
        positive(dialogSays("如果还款遇到问题，可联系在线客服！"));
        started(tab, MQConversationActivity.class);

        // Renewal is offered while the loan runs, and carries the code and the full due amount.
        click(tab, R.id.btn_borrow_renew);
        data = (Map<?, ?>) started(tab, BorrowRenewActivity.class).getExtras().get("data");
        assertEquals(user.loan.getString("borrow_code"), data.get("borrow_code"));
        assertEquals(1070.0, data.get("repay_amount"));
    }

    /** An overdue loan in red without renewal; no loan: the empty view; no card: bind prompt. */
    @Test
    public void repaymentTabOverdueNoLoanAndNoCard() {
        // The loan started 20 days ago for 14 days, so it ended 6 days ago. The status is drawn in
        // 0xFFE60012 and renewal is hidden.
        User user = borrower(20);
        RepaymentActivity tab = open(RepaymentActivity.class);
        assertEquals("已逾期", text(tab, R.id.borrow_status));
        assertEquals("已逾期6天", text(tab, R.id.overdue_date));
        assertEquals(0xFFE60012, ((android.widget.TextView) tab.findViewById(R.id.borrow_status)).getCurrentTextColor());
        assertEquals(View.GONE, tab.findViewById(R.id.btn_borrow_renew).getVisibility());

        // Reopening after the server-side loan is removed shows the empty view instead of the loan
        // details.
        user.loan = null;
        tab = open(RepaymentActivity.class);
        assertEquals(View.GONE, tab.findViewById(R.id.layout_refund_info).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_no_content).getVisibility());

        // Without a card, even the empty view is hidden; the bind prompt's positive button leads
        // to the card binding screen.
        user.bankcard = null;
        tab = open(RepaymentActivity.class);
        assertEquals(View.GONE, tab.findViewById(R.id.layout_no_content).getVisibility());
        positive(dialogSays("您还没有绑定银行卡，绑卡后才能还款哦！"));
        started(tab, MyDataBankBindActivity.class);
    }

    /** The amount form refuses 0, text and more than is due; part of it goes on. */
    @Test
    public void repaymentFormRefusesBadAmounts() {
        borrower(3);
        RepaymentActivity tab = open(RepaymentActivity.class);
        click(tab, R.id.btn_repayment);
        // Zero and non-numeric input get the same wrong-amount dialog.
        for (String bad : new String[]{"0", "abc"}) {
            type(tab, R.id.input_repayment_amount, bad);
            click(tab, R.id.btn_repayment_amount_enter);
            dialogSays("请输入正确的金额！");
        }
        // One cent over the 1070 due is refused too; the form stays up and nothing is started.
        type(tab, R.id.input_repayment_amount, "1070.01");
        click(tab, R.id.btn_repayment_amount_enter);
        dialogSays("您还得太多了！多余的我们分文不收哦！");
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_repayment_form).getVisibility());
        assertEquals(null, shadowOf(tab).getNextStartedActivity());

        // A part payment is accepted: the form hides and the confirm screen gets 500.0.
        type(tab, R.id.input_repayment_amount, "500");
        click(tab, R.id.btn_repayment_amount_enter);
        assertEquals(View.GONE, tab.findViewById(R.id.layout_repayment_form).getVisibility());
        Map<?, ?> data = (Map<?, ?>) started(tab, RepaymentConfirmActivity.class).getExtras().get("data");
        assertEquals(500.0, data.get("amount"));
    }

    /** Code, countdown, pay 500; the screen closes and the tab shows the new figures. */
    @Test
    public void confirmRepaysWithCode() {
        User user = borrower(3);
        ApiServer.paymentsOn = true;
        RepaymentActivity tab = open(RepaymentActivity.class);
        click(tab, R.id.btn_repayment);
        type(tab, R.id.input_repayment_amount, "500");
        click(tab, R.id.btn_repayment_amount_enter);
        RepaymentConfirmActivity confirm = follow(tab, RepaymentConfirmActivity.class);
        assertEquals("¥500.00", text(confirm, R.id.txt_repayment_amount));

        // Sending a code disables the button; after one countdown tick its label is a number in
        // the fifties followed by 秒.
        click(confirm, R.id.btn_send_vcode);
        assertFalse(confirm.findViewById(R.id.btn_send_vcode).isEnabled());
        waitTick();
        assertTrue(text(confirm, R.id.btn_send_vcode).matches("5[0-9]秒"));
        // The code is the last SMS the server sent to this mobile.
        type(confirm, R.id.input_vcode, server.lastSms(user.mobile));
        click(confirm, R.id.btn_pay);
        assertTrue(confirm.isFinishing());
        // The 1070 due less the 500 paid leaves 570, which both the toast and the reopened tab
        // show.
        assertEquals("还款成功！已还500.00元，还需还款570.00元。", ShadowToast.getTextOfLatestToast());

        tab = open(RepaymentActivity.class);
        assertEquals("应还金额：570.00元", text(tab, R.id.repayment_amount));
        assertEquals("已还金额：500.00元", text(tab, R.id.already_repayment_amount));
    }

    /** Pay is refused before a code, with an empty code and with a wrong one. */
    @Test
    public void confirmRefusesPayWithoutRightCode() {
        User user = borrower(3);
        RepaymentActivity tab = open(RepaymentActivity.class);
        click(tab, R.id.btn_repayment);
        // Nothing is typed, so the pre-filled full amount is sent on.
        click(tab, R.id.btn_repayment_amount_enter);
        RepaymentConfirmActivity confirm = follow(tab, RepaymentConfirmActivity.class);

        payRefusedWithoutRightCode(confirm, user);
        // None of the refusals pays anything, so repaid stays 0.
        assertEquals(0.0, user.loan.getDoubleValue("repaid"), 0);
    }

    /** The pay dialogs' code rules: pay refused before a code is sent, with none typed, with a wrong one. */
    static void payRefusedWithoutRightCode(Activity screen, User user) {
        // The order matters: pay before any code is sent, then with the field empty, then with a
        // code that cannot match because it is the real one with x in front.
        click(screen, R.id.btn_pay);
        assertEquals("请先获取验证码！", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.btn_send_vcode);
        click(screen, R.id.btn_pay);
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.input_vcode, "x" + server.lastSms(user.mobile));
        click(screen, R.id.btn_pay);
        dialogSays("验证码错误或已失效！");
        assertFalse(screen.isFinishing());
    }

    /** One tick of a countdown: its timer runs on its own thread and posts to the main looper. */
    static void waitTick() {
        try {
            // The sleep uses wall-clock time because the timer is not driven by the main looper's
            // clock; settle then runs what the timer posted. An interrupt fails the test instead
            // of letting it go on early.
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        settle();
    }
}
