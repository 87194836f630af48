/*
 * Shows the user's current loan repayment details and lets them pay some or all of it, renew the
 * loan, or reach customer service. Each onResume calls refreshData, which posts a
 * "borrow.refundInfoBF" request. On success it fills the text views, chooses between overdue and
 * normal styling, and stores repayAmount, borrowAmount, borrowCode and the bank fields. The button
 * listeners set up in bindButtonListeners later read those fields and forward them to
 * RepaymentConfirmActivity or BorrowRenewActivity. An errcode of 504 instead opens a bind-card
 * dialog. All feedback travels through sendMessage and the handler, and onDestroy clears the
 * handler and then sets it to null.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.HashMap;
import java.util.Map;

public class RepaymentActivity extends BaseActivity {
    /**
     * Codes for the two dialogs only this screen shows. They must not collide with the toast and
     * alert codes that the same handler switches on, which are not declared in this class.
     */
    private static final int MSG_BIND_CARD_DIALOG = 803;
    private static final int MSG_CONTACT_SERVICE_DIALOG = 804;

    LinearLayout layoutRefundInfo, layoutNoContent;
    RelativeLayout layoutRepaymentForm, layoutRepaymentInput;
    Button repaymentButton, repaymentAmountEnterButton, borrowRenewButton;
    EditText repaymentAmountInput;
    Button closeButton, customerServiceButton;
    ImageView headerImage;
    TextView borrowStatusText, borrowAmountText, borrowPeriodText, repaymentAmountText, overdueDateText, borrowStartDateText, borrowEndDateText, alreadyRepaymentAmountText, repaymentTipText;
    View circleOutside;
    LinearLayout circleInside;

    /**
     * repayAmount is both the prefilled input value and the upper limit for an entered amount. All
     * three stay 0 until the first successful load.
     */
    double borrowAmount = 0, repayAmount = 0, enteredAmount = 0;
    /**
     * Filled from the refund-info response and forwarded unchanged to the confirm and renew
     * screens. They stay empty strings if no load has succeeded.
     */
    String borrowCode = "", bankNo = "", bankMobile = "", bankName = "";
    private final Context context = this;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Every case casts msg.obj to String, matching what sendMessage attaches.
                // Unmatched codes are ignored.
                case MSG_SHOW_TOAST: {
                    String message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;
                }
                case MSG_SHOW_ALERT: {
                    String message = (String) msg.obj;
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, message);
                    }
                    break;
                }
                case MSG_SHOW_LONG_TOAST: {
                    String message = (String) msg.obj;
                    messageHelper.showImageToast(message);
                    break;
                }
                case MSG_BIND_CARD_DIALOG: {
                    String message = (String) msg.obj;
                    if (!isFinishing()) {
                        // This dialog is not cancelable, so the user has to press one of its two
                        // buttons. The positive button opens MyDataBankBindActivity.
                        new MaterialDialog.Builder(context)
                                .title(R.string.dialog_title_warning)
                                .content(message)
                                .positiveText(R.string.dialog_positive_text_bind_now)
                                .negativeText(R.string.dialog_negative_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        navigateTo(MyDataBankBindActivity.class);
                                    }
                                })
                                .cancelable(false)
                                .show();
                    }
                    break;
                }
                case MSG_CONTACT_SERVICE_DIALOG: {
                    String message = (String) msg.obj;
                    if (!isFinishing()) {
                        // Unlike the bind-card dialog, this one keeps the default cancelable
                        // behavior. The positive button starts the service chat.
                        new MaterialDialog.Builder(context)
                                .title(R.string.dialog_title_warning)
                                .content(message)
                                .positiveText(R.string.dialog_positive_text)
                                .negativeText(R.string.dialog_negative_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        startServiceChat();
                                    }
                                })
                                .show();
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built once here. Data is loaded in onResume instead, so the figures refresh
        // every time the user comes back, for example from the confirm screen.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();
        // The layout is set here rather than in onCreate, so every findViewById below depends on
        // this call coming first.
        setContentView(R.layout.activity_repayment);
        super.setNavTitle(R.string.nav_title_repayment);
        super.selectBottomTab(1);

        // Hands the loading overlay to the shared helper. refreshData shows it, and the response
        // callback or the exception path hides it.
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        layoutRefundInfo = (LinearLayout) findViewById(R.id.layout_refund_info);
        layoutNoContent = (LinearLayout) findViewById(R.id.layout_no_content);
        layoutRepaymentForm = (RelativeLayout) findViewById(R.id.layout_repayment_form);
        layoutRepaymentInput = (RelativeLayout) findViewById(R.id.layout_repayment_input);
        repaymentAmountInput = (EditText) findViewById(R.id.input_repayment_amount);
        circleOutside = findViewById(R.id.circle_outside);
        circleInside = (LinearLayout) findViewById(R.id.circle_inside);
        headerImage = (ImageView) findViewById(R.id.img_header);
        borrowStatusText = (TextView) findViewById(R.id.borrow_status);
        borrowAmountText = (TextView) findViewById(R.id.borrow_amount);
        borrowPeriodText = (TextView) findViewById(R.id.borrow_period);
        repaymentAmountText = (TextView) findViewById(R.id.repayment_amount);
        overdueDateText = (TextView) findViewById(R.id.overdue_date);
        borrowStartDateText = (TextView) findViewById(R.id.borrow_start_date);
        borrowEndDateText = (TextView) findViewById(R.id.borrow_end_date);
        alreadyRepaymentAmountText = (TextView) findViewById(R.id.already_repayment_amount);
        repaymentTipText = (TextView) findViewById(R.id.repayment_tip);
        repaymentButton = (Button) findViewById(R.id.btn_repayment);
        closeButton = (Button) findViewById(R.id.btn_layer_close);
        // iconTypeface comes from the base class, and the close button's text is drawn with it.
        closeButton.setTypeface(iconTypeface);
        repaymentAmountEnterButton = (Button) findViewById(R.id.btn_repayment_amount_enter);
        customerServiceButton = (Button) findViewById(R.id.btn_customer_service);
        borrowRenewButton = (Button) findViewById(R.id.btn_borrow_renew);

        // Listeners are bound last because they reference the views found above.
        bindButtonListeners();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // The overlay is hidden at the start of onSuccess whatever the status is, or in the catch
        // block if the request cannot be started.
        loadingHelper.show();
        // Posting puts the request on the main looper to run after onResume returns, and the
        // callback then updates views directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("service", "borrow.refundInfoBF");
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {

                        @Override
                        public void onSuccess(Object result, Call call, Response response) {
                            super.onSuccess(result, call, response);
                            loadingHelper.hide();
                            JSONObject data = (JSONObject) result;
                            // "y" fills the screen, "n" with errcode 504 asks the user to bind a
                            // card, and any other status shows the no-content panel. A missing
                            // status leads to an error toast.
                            String status = data.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    JSONObject refundInfo = data.getJSONObject("data");
                                    repayAmount = refundInfo.getDoubleValue("repay_amount");
                                    // borrow_amount is read as a string and parsed here.
                                    // repay_amount is read as a number and also drives the input
                                    // limit in bindButtonListeners.
                                    borrowAmount = Double.valueOf(refundInfo.getString("borrow_amount"));
                                    borrowAmountText.setText("借款金额：" + refundInfo.getString("borrow_amount") + "元");
                                    borrowPeriodText.setText("借款期限：" + refundInfo.getString("borrow_period") + "天");
                                    // Only the amount due goes through decimalFormat. The borrowed
                                    // and already-repaid amounts are shown as the server sent
                                    // them.
                                    repaymentAmountText.setText("应还金额：" + decimalFormat.format(repayAmount) + "元");
                                    borrowStartDateText.setText("借款日期：" + refundInfo.getString("borrow_start_date"));
                                    borrowEndDateText.setText("还款日期：" + refundInfo.getString("borrow_end_date"));
                                    alreadyRepaymentAmountText.setText("已还金额：" + refundInfo.getString("already_amount") + "元");
                                    // fastjson's getIntValue gives 0 for a missing key, so only a
                                    // positive overdue_day selects the red overdue styling, and
                                    // that styling also hides the renew button.
                                    if (refundInfo.getIntValue("overdue_day") > 0) {
                                        overdueDateText.setText("已逾期" + refundInfo.getIntValue("overdue_day") + "天");
                                        borrowStatusText.setText("已逾期");
                                        borrowStatusText.setTextColor(Color.parseColor("#e60012"));
                                        headerImage.setImageResource(R.drawable.img_borrow_header_bg_red);
                                        circleOutside.setBackgroundResource(R.drawable.border_repayment_circle_outside_overdue);
                                        circleInside.setBackgroundResource(R.drawable.border_repayment_circle_inside_overdue);
                                        repaymentTipText.setText(R.string.repayment_tip_overdue);
                                        repaymentTipText.setTextColor(Color.parseColor("#FF0000"));
                                        borrowRenewButton.setVisibility(View.GONE);
                                    } else {
                                        overdueDateText.setText("");
                                        // The renew button checks this exact text to decide
                                        // whether renewal is allowed, so the two strings must stay
                                        // identical.
                                        borrowStatusText.setText("还款中");
                                        borrowStatusText.setTextColor(getResources().getColor(R.color.color_primary));
                                        headerImage.setImageResource(R.drawable.img_borrow_header_bg);
                                        circleOutside.setBackgroundResource(R.drawable.border_repayment_circle_outside);
                                        circleInside.setBackgroundResource(R.drawable.border_repayment_circle_inside);
                                        repaymentTipText.setText(R.string.repayment_tip);
                                        repaymentTipText.setTextColor(getResources().getColor(R.color.color_repayment_tip));
                                        borrowRenewButton.setVisibility(View.VISIBLE);
                                    }
                                    bankNo = refundInfo.getString("bank_no");
                                    bankMobile = refundInfo.getString("bank_mobile");
                                    bankName = refundInfo.getString("bank_name");
                                    borrowCode = refundInfo.getString("borrow_code");
                                    layoutRefundInfo.setVisibility(View.VISIBLE);
                                    layoutNoContent.setVisibility(View.GONE);
                                } else if (status.equals("n") && data.getIntValue("errcode") == 504) { //绑卡提示
                                    // Both panels are hidden, so the screen shows only the dialog
                                    // asking the user to bind a card.
                                    layoutRefundInfo.setVisibility(View.GONE);
                                    layoutNoContent.setVisibility(View.GONE);
                                    sendMessage(MSG_BIND_CARD_DIALOG, data.getString("msg"));
                                } else {
                                    layoutRefundInfo.setVisibility(View.GONE);
                                    layoutNoContent.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The panels keep whatever visibility they had before, and only
                                // the toast reports the problem.
                                sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached only if starting the request throws. The overlay is hidden and the
                    // base class error view shows the exception message.
                    loadingHelper.hide();
                    showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * Same guard as in the other activities: once onDestroy has nulled the handler, messages are
     * dropped.
     */
    private void sendMessage(int what, String message) {
        if(handler != null) {
            handler.obtainMessage(what, message).sendToTarget();
        }
    }

    private void bindButtonListeners() {
        repaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutRepaymentForm.setVisibility(View.VISIBLE);

                // Scales from 0 to 120% around the centre over 200 ms. No fill-after is set, so
                // the panel returns to normal size when the animation ends.
                ScaleAnimation animation = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(200);//设置动画持续时间
                layoutRepaymentInput.startAnimation(animation);
                // Prefilled with the full amount due, so confirming without editing pays
                // everything owed.
                repaymentAmountInput.setText(decimalFormat.format(repayAmount));
                repaymentAmountInput.setEnabled(true);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutRepaymentForm.setVisibility(View.GONE);
            }
        });
        repaymentAmountEnterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputString = repaymentAmountInput.getText().toString();
                double inputAmount;
                try {
                    // Math.abs makes "-50" count as 50, and empty or non-numeric text falls
                    // through to 0. So with 100 due, "-50" proceeds as a payment of 50.
                    inputAmount = Math.abs(Double.valueOf(inputString));
                } catch (NumberFormatException e) {
                    // 空输入或非数字按金额为0处理
                    inputAmount = 0;
                }
                if (inputAmount == 0) {
                    sendMessage(MSG_SHOW_ALERT, "请输入正确的金额！");
                } else if (inputAmount > repayAmount) {
                    sendMessage(MSG_SHOW_ALERT, "您还得太多了！多余的我们分文不收哦！");
                } else {
                    enteredAmount = inputAmount;
                    layoutRepaymentForm.setVisibility(View.GONE);
                    // The keyboard is hidden before leaving for the confirm screen, so it does not
                    // stay open over it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);     //强制隐藏键盘
                    //还款金额确认
                    JSONObject data = new JSONObject();
                    data.put("amount", inputAmount);
                    data.put("borrowCode", borrowCode);
                    data.put("bankNo", bankNo);
                    data.put("bankMobile", bankMobile);
                    data.put("bankName", bankName);
                    navigateWithData(RepaymentConfirmActivity.class, data);
                }
            }
        });
        customerServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(MSG_CONTACT_SERVICE_DIALOG, "如果还款遇到问题，可联系在线客服！");
            }
        });

        borrowRenewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decision rests on the status label rather than on stored state. Before any
                // successful load, or when the label reads "已逾期", renewal is refused with an
                // alert.
                if (!"还款中".equals(borrowStatusText.getText().toString())) {
                    sendMessage(MSG_SHOW_ALERT, "您没有借款或者借款已逾期，不支持续借哦！");
                } else {
                    JSONObject data = new JSONObject();
                    data.put("repay_amount", repayAmount);
                    data.put("borrow_amount", borrowAmount);
                    data.put("borrow_code", borrowCode);
                    navigateWithData(BorrowRenewActivity.class, data);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pending messages and posted requests are removed first, so none of them runs against a
        // destroyed activity. The handler is nulled last so that later sendMessage calls are
        // skipped.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
}
