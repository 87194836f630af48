/*
 * Drives the borrowing screens under Robolectric into their refusals, reusing BorrowTest's helpers
 * to set up borrowers, tap items, answer questions and press dialog buttons. Each test changes the
 * logged-in User's fields directly (dataStatus, quota) or queues a one-off server answer with
 * serverAnswersOnce. It then checks the toast or dialog text, and that no further screen was
 * started.
 */
package com.galletia.huirong;

import static com.galletia.huirong.BorrowTest.answer;
import static com.galletia.huirong.BorrowTest.borrowFromHome;
import static com.galletia.huirong.BorrowTest.borrower;
import static com.galletia.huirong.BorrowTest.borrowerWithLoan;
import static com.galletia.huirong.BorrowTest.dialog;
import static com.galletia.huirong.BorrowTest.loan;
import static com.galletia.huirong.BorrowTest.openWithData;
import static com.galletia.huirong.BorrowTest.press;
import static com.galletia.huirong.BorrowTest.resume;
import static com.galletia.huirong.BorrowTest.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;

import com.afollestad.materialdialogs.DialogAction;
import com.galletia.huirong.Activity.BorrowCreditDataActivity;
import com.galletia.huirong.Activity.BorrowDetailActivity;
import com.galletia.huirong.Activity.BorrowInvestigateActivity;
import com.galletia.huirong.Activity.BorrowRenewActivity;
import com.galletia.huirong.Activity.MyDataBankBindActivity;
import com.galletia.huirong.Activity.RepaymentActivity;

import apiserver.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BorrowRulesTest extends ScreenTest {

    /** Each step stays shut, with its warning dialog, until the step before is done; borrow shows dataValid's msg. */
    @Test
    public void creditDataStepsWaitForTheStepBefore() {
        User user = borrower(0);
        BorrowCreditDataActivity grid = borrowFromHome(BorrowCreditDataActivity.class);
        AdapterView<?> steps = grid.findViewById(R.id.gridView);
        // With no steps done, only step 0 is open, so every later index from 1 to 5 must raise the
        // warning dialog and start nothing.
        for (int i = 1; i < 6; i++) {
            tapItem(steps, i);
            assertTrue(dialog().isShowing());
            dialog().dismiss();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass checks
            // only what its own tap started.
            assertNull(shadowOf(grid).getNextStartedActivity());
        }
        click(grid, R.id.borrow_btn);
        assertEquals("资料还没有填完，暂时不能借款", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(grid).getNextStartedActivity());

        // Marking the first four steps done opens step 4, the bank step, while step 5 stays
        // undone, so borrowing is still refused.
        for (String step : new String[]{"basicinfo", "work", "contact", "social"}) {
            user.dataStatus.put(step, 1);
        }
        // The pause and resume stand in for coming back from another screen before the grid is
        // tapped again.
        resume(grid);
        tapItem(steps, 4);
        assertEquals(MyDataBankBindActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each unanswered question is refused in turn, then "否" to the reading one; the server's "n" shows in a dialog, bare without a msg, that closes the screen. */
    @Test
    public void questionnaireRefusesUnansweredAndUnread() {
        User user = borrower(6);
        BorrowInvestigateActivity questions = openWithData(BorrowInvestigateActivity.class, loan(1000, 7));
        // Rows and ordinals run in parallel. Pass i submits, expects the toast naming question
        // i+1, then answers that row with choice 1, so the next submit moves on to the next
        // question.
        int[] rows = {R.id.layout_income, R.id.layout_debt, R.id.layout_purpose, R.id.layout_read};
        String[] nth = {"一", "二", "三", "四"};
        for (int i = 0; i < 4; i++) {
            click(questions, R.id.btn_submit);
            assertEquals("请回答第" + nth[i] + "个问题！", ShadowToast.getTextOfLatestToast());
            answer(questions, rows[i], 1);
        }
        // Choice 1 of the reading question is "否" and choice 0 is "是" (see BorrowTest), so this
        // answer must send the user back rather than apply.
        assertEquals("否", text(questions, R.id.value_read));
        click(questions, R.id.btn_submit);
        assertEquals("请返回重新阅读借款说明！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(questions).getNextStartedActivity());
        assertFalse(user.questionnaireDone);

        answer(questions, R.id.layout_read, 0);
        // The queued "n" carries no msg, so the dialog text is empty; it answers only once, and
        // the next submit reaches the normal check.
        serverAnswersOnce("borrow.apply", "{status:'n'}");
        click(questions, R.id.btn_submit);
        assertEquals("", dialog().getContentView().getText().toString());
        dialog().dismiss();
        // A quota of 500 is below the 1000 asked for in loan(1000, 7), so the second submit is
        // refused with the quota in its text.
        user.quota = 500;
        click(questions, R.id.btn_submit);
        assertEquals("借款金额超出您的信用额度500元！", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        assertTrue(questions.isFinishing());
        assertNull(shadowOf(questions).getNextStartedActivity());
    }

    /** The "n" answers of borrow.apply (a loan still running) and borrow.renew (props missing) show their msg, if any. */
    @Test
    public void borrowAndRenewRefusalsShowTheirMsg() {
        User user = borrowerWithLoan();
        BorrowDetailActivity detail = borrowFromHome(BorrowDetailActivity.class);
        // borrowerWithLoan has already taken a loan, so applying again is refused before any
        // screen opens.
        click(detail, R.id.btn_submit);
        assertEquals("您还有一笔借款未还清，还清后才能再借哦！", dialog().getContentView().getText().toString());
        assertNull(shadowOf(detail).getNextStartedActivity());

        RepaymentActivity tab = open(RepaymentActivity.class);
        click(tab, R.id.btn_borrow_renew);
        BorrowRenewActivity renew = follow(tab, BorrowRenewActivity.class);
        click(renew, R.id.btn_confirm);
        assertEquals("续借需要「额度卡」，请先购买道具！", ShadowToast.getTextOfLatestToast());
        // The refused renewal leaves the loan's renewals count at 0.
        assertEquals(0, user.loan.getIntValue("renewals"));
        serverAnswersOnce("borrow.renew", "{status:'n'}");
        click(renew, R.id.btn_confirm);
        // With no msg in the server's "n", the toast is empty rather than a props message.
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }
}
