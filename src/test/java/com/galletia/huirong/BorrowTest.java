/*
 * Exercises the borrowing flow end to end under Robolectric: the data-step grid, the amount and
 * period choice with its fee, and the questionnaire. It goes on to the props check on confirm, the
 * progress and history lists, and renewal from the repayment tab. The static helpers log in a
 * User, open screens directly or by following the home screen's borrow button, and drive lists and
 * MaterialDialogs, settling after each action. Tests change the User object directly (dataStatus,
 * props, questionnaireDone), then resume a screen so it reads the change; BorrowRulesTest imports
 * these helpers.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.Activity.BorrowConfirmActivity;
import com.galletia.huirong.Activity.BorrowCreditDataActivity;
import com.galletia.huirong.Activity.BorrowDetailActivity;
import com.galletia.huirong.Activity.BorrowHistoryActivity;
import com.galletia.huirong.Activity.BorrowHistoryDetailActivity;
import com.galletia.huirong.Activity.BorrowIndexActivity;
import com.galletia.huirong.Activity.BorrowInvestigateActivity;
import com.galletia.huirong.Activity.BorrowProgressActivity;
import com.galletia.huirong.Activity.BorrowRenewActivity;
import com.galletia.huirong.Activity.MyDataContactActivity;
import com.galletia.huirong.Activity.PropsShopActivity;
import com.galletia.huirong.Activity.RepaymentActivity;
import com.galletia.huirong.Activity.WebviewActivity;
import com.galletia.huirong.config.AppConfig;

import apiserver.User;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

public class BorrowTest extends ScreenTest {

    /** A logged-in user whose first `done` data steps are submitted. */
    static User borrower(int done) {
        User user = newUser("abc123");
        // The grid unlocks its steps in this order, so done counts a prefix; a done above 6
        // overruns the array and throws.
        String[] steps = {"basicinfo", "work", "contact", "social", "bank", "internet"};
        for (int i = 0; i < done; i++) {
            user.dataStatus.put(steps[i], 1);
        }
        login(user);
        return user;
    }

    /** The home screen's borrow button, which opens the grid or the loan choice. */
    static <T extends Activity> T borrowFromHome(Class<T> next) {
        BorrowIndexActivity home = open(BorrowIndexActivity.class);
        click(home, R.id.btn_borrow);
        // The screen reached depends on the user's steps: the grid while any is undone, the loan
        // choice once all six are done, as the tests below use it.
        return follow(home, next);
    }

    /** The screen as a caller opens it with navigateWithData. */
    static <T extends Activity> T openWithData(Class<T> type, JSONObject data) {
        // fastjson's JSONObject is Serializable, so it travels as the "data" extra;
        // confirmShowsPropsAndBorrows reads such an extra back as a Map after parcelling.
        return open(type, new Intent().putExtra("data", data));
    }

    /**
     * The amount and period a caller passes as the "data" extra; loan(1000, 7) is the 1000 元,
     * 7-day loan most tests take.
     */
    static JSONObject loan(int amount, int period) {
        JSONObject data = new JSONObject();
        data.put("amount", amount);
        data.put("period", period);
        return data;
    }

    /** A prop of the shop's catalogue, as if bought there. */
    static void owns(User user, int propId) {
        JSONObject prop = new JSONObject();
        // The user_prop_id is derived from the catalogue id, so prop 3 gets 103, and each prop
        // owned once has its own id.
        prop.put("user_prop_id", 100 + propId);
        prop.put("prop_id", propId);
        user.props.add(prop);
    }

    static void tapItem(AdapterView<?> list, int position) {
        // getChildAt counts only laid-out children from the first visible one, so an item off
        // screen gives null and row builds the view instead.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        // The id passed is always 0, so only the position tells the items apart.
        list.performItemClick(shown != null ? shown : row(list, position), position, 0);
        settle();
    }

    static String itemText(AdapterView<?> list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static MaterialDialog dialog() {
        // Casts the newest dialog Robolectric recorded; a plain Dialog there would throw
        // ClassCastException.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(DialogAction action) {
        // Clicks the button of the newest dialog, then settles so the screen's reaction, a finish
        // or a started activity, can be checked.
        dialog().getActionButton(action).performClick();
        settle();
    }

    /** Back on the screen after another one closed. */
    static void resume(Activity activity) {
        // Pausing first keeps the lifecycle order valid, so onResume runs again as it would on
        // return from another screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        settle();
    }

    /** The question's row opens its list; the user picks one answer. */
    static void answer(Activity questionnaire, int row, int choice) {
        click(questionnaire, row);
        MaterialDialog list = dialog();
        // Idling the main looper lets the dialog's RecyclerView lay out its rows;
        // findViewHolderForAdapterPosition returns null for a row not yet bound.
        shadowOf(Looper.getMainLooper()).idle();
        list.getRecyclerView().findViewHolderForAdapterPosition(choice).itemView.performClick();
        settle();
    }

    static int statusColor(AdapterView<?> props, int position) {
        // The status view's background must be a ColorDrawable; tests compare it with
        // color_primary for owned props and #CCCCCC for missing ones.
        return ((ColorDrawable) row(props, position).findViewById(R.id.prop_status).getBackground()).getColor();
    }

    /** Steps show their state; a step opens when the one before is done; borrow goes on once all are done. */
    @Test
    public void creditDataGridOpensStepsAndBorrows() {
        User user = borrower(2);
        BorrowCreditDataActivity grid = borrowFromHome(BorrowCreditDataActivity.class);
        AdapterView<?> steps = grid.findViewById(R.id.gridView);
        // With borrower(2), steps 0 and 1 show the done layout and steps 2 to 5 show the undone
        // one.
        assertEquals(6, steps.getCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, row(steps, i).findViewById(R.id.layout_status_1).getVisibility());
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, row(steps, i).findViewById(R.id.layout_status_0).getVisibility());
        }

        // Step 2 opens because step 1 is done, and it leads to the contact form.
        tapItem(steps, 2);
        assertEquals(MyDataContactActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        for (String step : new String[]{"contact", "social", "bank", "internet"}) {
            user.dataStatus.put(step, 1);
        }
        // All six steps are now done, and the borrow button leads on to the loan choice with no
        // resume in between.
        click(grid, R.id.borrow_btn);
        follow(grid, BorrowDetailActivity.class);
    }

    /** The choice of amount and period shows the fee and total; the fee page; submit goes to confirm. */
    @Test
    public void loanChoiceShowsFeeAndGoesToConfirm() {
        User user = borrower(6);
        user.questionnaireDone = true;
        BorrowDetailActivity detail = borrowFromHome(BorrowDetailActivity.class);
        AdapterView<?> amounts = detail.findViewById(R.id.gridViewBorrowAmount);
        AdapterView<?> periods = detail.findViewById(R.id.gridViewBorrowPeriod);
        assertEquals(5, amounts.getCount());
        assertEquals("1000元", itemText(amounts, 1, R.id.amount));
        assertEquals("14天", itemText(periods, 1, R.id.peroid));
        // Before any tap the fee matches the 500 and 7 days the questionnaire flow carries to
        // confirm; the expected figures fit a fee of 0.5% a day, 500 × 7 × 0.005 = 17.50.
        assertEquals("17.50", text(detail, R.id.borrow_service_fee));

        tapItem(amounts, 1);
        tapItem(periods, 1);
        // Cells drawn again, new or reused, show only the chosen amount and period as chosen.
        View chosenAmount = row(amounts, 1), chosenPeriod = row(periods, 1);
        assertEquals(Color.WHITE, ((TextView) chosenAmount.findViewById(R.id.amount)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) chosenPeriod.findViewById(R.id.peroid)).getCurrentTextColor());
        assertEquals(0xFF888888, ((TextView) row(amounts, 0).findViewById(R.id.amount)).getCurrentTextColor());
        // Handing the chosen cell to getView for another position checks that a recycled view is
        // reset to grey rather than keeping the selection's white.
        View reused = amounts.getAdapter().getView(2, chosenAmount, amounts);
        assertEquals(0xFF888888, ((TextView) reused.findViewById(R.id.amount)).getCurrentTextColor());
        reused = periods.getAdapter().getView(0, chosenPeriod, periods);
        assertEquals(0xFF888888, ((TextView) reused.findViewById(R.id.peroid)).getCurrentTextColor());
        assertEquals("1000.00", text(detail, R.id.borrow_amount_value));
        assertEquals("1000.00", text(detail, R.id.loan_amount));
        assertEquals("14天", text(detail, R.id.borrow_period));
        // 1000 × 14 × 0.005 = 70.00, and the total checked next is 1000 + 70 = 1070.00.
        assertEquals("70.00", text(detail, R.id.borrow_service_fee));
        assertEquals("1070.00", text(detail, R.id.repayment_amount_value));

        click(detail, R.id.btn_borrow_fee_link);
        WebviewActivity fee = follow(detail, WebviewActivity.class);
        assertEquals(fee.getString(R.string.borrow_fee_title), text(fee, R.id.nav_title));
        assertEquals(AppConfig.borrowFeeUrl, shadowOf((WebView) fee.findViewById(R.id.webview)).getLastLoadedUrl());

        // questionnaireDone is set, so submit skips the questionnaire and passes 1000 and 14
        // straight to confirm.
        click(detail, R.id.btn_submit);
        BorrowConfirmActivity confirm = follow(detail, BorrowConfirmActivity.class);
        assertEquals("1000", text(confirm, R.id.borrow_amount));
        assertEquals("14", text(confirm, R.id.borrow_period));
    }

    /** Without the questionnaire, submit opens it; the four answers go with borrow.apply, then confirm. */
    @Test
    public void questionnaireAnsweredOpensConfirm() {
        User user = borrower(6);
        BorrowDetailActivity detail = borrowFromHome(BorrowDetailActivity.class);
        // No amount or period is tapped, so the defaults of 500 and 7 travel through the
        // questionnaire to confirm.
        click(detail, R.id.btn_submit);
        BorrowInvestigateActivity questions = follow(detail, BorrowInvestigateActivity.class);

        // Choices are adapter positions in each question's list; position 0 of the reading
        // question is "是", which lets submit go on.
        answer(questions, R.id.layout_income, 1);
        answer(questions, R.id.layout_debt, 0);
        answer(questions, R.id.layout_purpose, 2);
        answer(questions, R.id.layout_read, 0);
        assertEquals("3000-5000元", text(questions, R.id.value_income));
        assertEquals("无负债", text(questions, R.id.value_debt));
        assertEquals("医疗支出", text(questions, R.id.value_purpose));
        assertEquals("是", text(questions, R.id.value_read));

        click(questions, R.id.btn_submit);
        BorrowConfirmActivity confirm = follow(questions, BorrowConfirmActivity.class);
        // The questionnaire finishes after starting confirm, and the apply step records
        // questionnaireDone on the user.
        assertTrue(questions.isFinishing());
        assertTrue(user.questionnaireDone);
        assertEquals("500", text(confirm, R.id.borrow_amount));
        assertEquals("7", text(confirm, R.id.borrow_period));
    }

    /** The props needed show owned or not; a missing one opens the shop; confirm with them borrows. */
    @Test
    public void confirmShowsPropsAndBorrows() {
        User user = borrower(6);
        user.questionnaireDone = true;
        owns(user, 1);
        BorrowConfirmActivity confirm = openWithData(BorrowConfirmActivity.class, loan(1000, 7));
        assertEquals("1000", text(confirm, R.id.borrow_amount));
        assertEquals("7", text(confirm, R.id.borrow_period));
        AdapterView<?> props = confirm.findViewById(R.id.props_listview);
        // This loan needs two props: prop 1, listed first with the card image, and prop 3. Only
        // prop 1 is owned yet, so row 0 shows color_primary and row 1 grey.
        assertEquals(2, props.getCount());
        ImageView card = row(props, 0).findViewById(R.id.prop_image);
        assertEquals(R.drawable.img_prop_card, shadowOf(card.getDrawable()).getCreatedFromResId());
        assertEquals(confirm.getResources().getColor(R.color.color_primary), statusColor(props, 0));
        assertEquals(Color.parseColor("#CCCCCC"), statusColor(props, 1));

        tapItem(props, 0);
        assertEquals("您已经购买了此道具！", ShadowToast.getTextOfLatestToast());
        // Tapping a missing prop warns and opens the shop with type "2"; the renewal screen sends
        // "3" instead.
        tapItem(props, 1);
        assertEquals("需购买此道具才能借款哦！", ShadowToast.getTextOfLatestToast());
        Intent shop = shadowOf(confirm).getNextStartedActivity();
        assertEquals(PropsShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("2", ((Map<?, ?>) parcelled(shop).getExtras().get("data")).get("type"));

        click(confirm, R.id.btn_confirm);
        assertEquals("您还没有「7天期限卡」，请先购买道具！", ShadowToast.getTextOfLatestToast());
        // The refused confirm leaves the user without a loan.
        assertNull(user.loan);

        owns(user, 3);
        // After prop 3 is added, the resume redraws the list, so row 1 turns to color_primary and
        // confirm now borrows.
        resume(confirm);
        assertEquals(confirm.getResources().getColor(R.color.color_primary), statusColor(props, 1));
        click(confirm, R.id.btn_confirm);
        assertTrue(dialog().getContentView().getText().toString().startsWith("借款成功！1000元已放款"));
        // The negative button goes back to the borrow home and closes confirm; the positive one
        // opens progress, as in progressShowsLoanSteps.
        press(DialogAction.NEGATIVE);
        follow(confirm, BorrowIndexActivity.class);
        assertTrue(confirm.isFinishing());
    }

    /** A loan of 1000 for 7 days taken on the confirm screen, its props owned; the success dialog shows. */
    static BorrowConfirmActivity takeLoan(User user) {
        user.questionnaireDone = true;
        owns(user, 1);
        owns(user, 3);
        BorrowConfirmActivity confirm = openWithData(BorrowConfirmActivity.class, loan(1000, 7));
        // The success dialog is left open so callers can press one of its buttons or ignore it.
        click(confirm, R.id.btn_confirm);
        return confirm;
    }

    /** The success dialog opens the progress of the loan; without a loan, the "no loan" view. */
    @Test
    public void progressShowsLoanSteps() {
        BorrowConfirmActivity confirm = takeLoan(borrower(6));
        press(DialogAction.POSITIVE);
        BorrowProgressActivity progress = follow(confirm, BorrowProgressActivity.class);
        assertEquals("1000.00", text(progress, R.id.borrow_amount));
        AdapterView<?> steps = progress.findViewById(R.id.borrow_progress_listview);
        // Steps are listed newest first: row 0 is the payout and row 2 the application.
        assertEquals(3, steps.getCount());
        assertEquals("已放款1000元", itemText(steps, 0, R.id.content));
        assertEquals("借款申请已提交，借款1000元，期限7天", itemText(steps, 2, R.id.content));
        // Only the first ten characters of the time are compared, against User.today().
        assertEquals(User.today(), itemText(steps, 2, R.id.ctime).substring(0, 10));
        assertEquals(View.GONE, progress.findViewById(R.id.layout_no_content).getVisibility());

        // A fresh logged-in borrower without a loan, so the same screen shows its empty view
        // instead.
        borrower(6);
        BorrowProgressActivity none = open(BorrowProgressActivity.class);
        assertEquals(View.VISIBLE, none.findViewById(R.id.layout_no_content).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.layout_borrow_progress).getVisibility());
    }

    /** Loans listed; a row opens its detail; with none, the empty view. */
    @Test
    public void historyListsLoansAndOpensDetail() {
        User user = borrower(6);
        takeLoan(user);
        BorrowHistoryActivity history = open(BorrowHistoryActivity.class);
        AdapterView<?> rows = history.findViewById(R.id.borrow_history_listview);
        assertEquals(1, rows.getCount());
        assertEquals("借款期限：7天", itemText(rows, 0, R.id.borrow_period));
        assertEquals("¥1000.00", itemText(rows, 0, R.id.borrow_amount));
        assertEquals("还款中", itemText(rows, 0, R.id.borrow_status));
        // The time, code and dates are read back from user.loan rather than fixed in the test,
        // since taking the loan produced them.
        assertEquals(user.loan.getString("add_time"), itemText(rows, 0, R.id.borrow_time));

        tapItem(rows, 0);
        BorrowHistoryDetailActivity detail = follow(history, BorrowHistoryDetailActivity.class);
        assertEquals("1000.00元", text(detail, R.id.borrow_amount));
        AdapterView<?> info = detail.findViewById(R.id.borrow_progress_listview);
        // Detail rows in order: code, period, start, end, amount due and status. 1035.00 is 1000
        // plus 1000 × 7 × 0.005.
        String[] values = {user.loan.getString("borrow_code"), "7天", user.loan.getString("start_date"),
                user.loan.getString("end_date"), "1035.00", "还款中"};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], itemText(info, i, R.id.value));
        }

        borrower(6);
        BorrowHistoryActivity empty = open(BorrowHistoryActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_borrow_history_no_content).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.layout_borrow_history_list).getVisibility());
    }

    /** A user with a bank card and a running loan of 1000 for 7 days. */
    static User borrowerWithLoan() {
        User user = borrower(6);
        JSONObject card = new JSONObject();
        card.put("bank_name", "招商银行");
        card.put("bank_no", "6225880112345678");
        card.put("mobile", user.mobile);
        user.bankcard = card;
        // The loan is taken with the card already set, and takeLoan's success dialog is left
        // unpressed.
        takeLoan(user);
        return user;
    }

    /** From the repayment tab, renewal shows the amount due and its props; renewed, the tab shows the new end date. */
    @Test
    public void renewalMovesTheEndDate() {
        User user = borrowerWithLoan();
        // end_date parses as an ISO date, so plusDays(7) later gives the expected moved date.
        LocalDate end = LocalDate.parse(user.loan.getString("end_date"));
        RepaymentActivity tab = open(RepaymentActivity.class);
        assertEquals("还款日期：" + end, text(tab, R.id.borrow_end_date));
        click(tab, R.id.btn_borrow_renew);
        BorrowRenewActivity renew = follow(tab, BorrowRenewActivity.class);
        assertEquals("1035.00", text(renew, R.id.repay_amount));
        AdapterView<?> props = renew.findViewById(R.id.props_listview);
        assertEquals(2, props.getCount());
        // Row 1 is the prop renewal needs, and takeLoan added only props 1 and 3, so it shows
        // grey.
        assertEquals(Color.parseColor("#CCCCCC"), statusColor(props, 1));
        tapItem(props, 1);
        assertEquals("需购买此道具才能续借哦！", ShadowToast.getTextOfLatestToast());
        Intent shop = shadowOf(renew).getNextStartedActivity();
        assertEquals("3", ((Map<?, ?>) parcelled(shop).getExtras().get("data")).get("type"));

        owns(user, 1);
        // Owning prop 5 turns row 1 to color_primary once the screen resumes, and confirm then
        // renews.
        owns(user, 5);
        resume(renew);
        assertEquals(renew.getResources().getColor(R.color.color_primary), statusColor(props, 1));
        click(renew, R.id.btn_confirm);
        // Renewal moves the end date forward by the loan's 7-day period.
        assertEquals("续借成功！还款日期已延至" + end.plusDays(7) + "。", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        assertTrue(renew.isFinishing());
        // The tab shows the new end date only after it resumes.
        resume(tab);
        assertEquals("还款日期：" + end.plusDays(7), text(tab, R.id.borrow_end_date));
    }
}
