/*
 * Four-question survey shown before a loan application. The requested amount and period arrive in
 * the "data" intent extra. Each question row opens a single-choice dialog; the pick is written
 * into the row's value TextView and its index is remembered. Submit checks the answer texts in
 * order, then posts "borrow.apply" with the answers and device details. A "y" status sets applied,
 * opens BorrowConfirmActivity with amount and period, and finishes; any other status shows an
 * error dialog whose button also finishes. Dialogs and toasts all go through the handler.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.HashMap;
import java.util.Map;

public class BorrowInvestigateActivity extends BaseActivity {
    /**
     * The value views also hold the answers: submit reads their text, so the placeholder "请选择"
     * means a question is unanswered.
     */
    TextView incomeValue, debtValue, purposeValue, readValue;
    /**
     * Checked position for each dialog. Each starts at -1 so nothing is preselected, and keeping
     * it means reopening a dialog shows the previous pick.
     */
    int incomeIndex, debtIndex, purposeIndex, readIndex;
    /**
     * Must hold "amount" and "period", which are copied into the apply request.
     */
    HashMap<String, Object> borrowData;
    /**
     * Handler message codes, one per case in handleMessage, so dialogs open on the handler's
     * thread.
     */
    public static final int MSG_INCOME_DIALOG = 0x332;
    public static final int MSG_DEBT_DIALOG = 0x333;
    public static final int MSG_PURPOSE_DIALOG = 0x334;
    public static final int MSG_READ_DIALOG = 0x335;
    public static final int MSG_ERROR_DIALOG = 0x336;
    /**
     * Boxed so it stays null until an apply succeeds; refreshData treats null the same as false.
     */
    Boolean applied;
    private final Context context = this;

    /**
     * Handles toasts and alerts, plus the dialog codes posted by the row clicks and the apply
     * callback. An alert is skipped while the activity is finishing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message;
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;
                case MSG_SHOW_ALERT:
                    message = (String) msg.obj;
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, message);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    message = (String) msg.obj;
                    messageHelper.showImageToast(message);
                    break;
                case MSG_INCOME_DIALOG:
                    showIncomeDialog();
                    break;
                case MSG_DEBT_DIALOG:
                    showDebtDialog();
                    break;
                case MSG_PURPOSE_DIALOG:
                    showPurposeDialog();
                    break;
                case MSG_READ_DIALOG:
                    showReadDialog();
                    break;
                case MSG_ERROR_DIALOG:
                    showErrorDialog(context, msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        setContentView(R.layout.activity_borrow_investigate);
        setNavTitle(R.string.nav_title_borrow_investigate);
        setupBackButton();
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        Intent intent = getIntent();
        // The extra is cast unchecked to a HashMap; only its amount and period are read, at submit
        // time.
        borrowData = (HashMap<String, Object>) intent.getExtras().get("data");
        ((TextView) findViewById(R.id.arrow_income)).setTypeface(iconTypeface);
        ((TextView) findViewById(R.id.arrow_debt)).setTypeface(iconTypeface);
        ((TextView) findViewById(R.id.arrow_purpose)).setTypeface(iconTypeface);
        ((TextView) findViewById(R.id.arrow_read)).setTypeface(iconTypeface);
        // Reset to -1 on each initView, so a rebuilt screen starts with no choice checked.
        readIndex = purposeIndex = debtIndex = incomeIndex = -1;
        incomeValue = (TextView) findViewById(R.id.value_income);
        debtValue = (TextView) findViewById(R.id.value_debt);
        purposeValue = (TextView) findViewById(R.id.value_purpose);
        readValue = (TextView) findViewById(R.id.value_read);
        // Row clicks only post a message; the dialog itself is built in handleMessage.
        findViewById(R.id.layout_income).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(MSG_INCOME_DIALOG, null);
            }
        });
        findViewById(R.id.layout_debt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(MSG_DEBT_DIALOG, null);
            }
        });
        findViewById(R.id.layout_purpose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(MSG_PURPOSE_DIALOG, null);
            }
        });
        findViewById(R.id.layout_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(MSG_READ_DIALOG, null);
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answers are checked by their displayed text, in question order, so only the
                // first gap is reported. For example, with questions one and two both unanswered,
                // only the first-question prompt appears.
                final String incomeAnswer = incomeValue.getText().toString();
                final String debtAnswer = debtValue.getText().toString();
                final String purposeAnswer = purposeValue.getText().toString();
                final String readAnswer = readValue.getText().toString();
                if (incomeAnswer.equals("请选择")) {
                    sendMessage(MSG_SHOW_TOAST, "请回答第一个问题！");
                } else if (debtAnswer.equals("请选择")) {
                    sendMessage(MSG_SHOW_TOAST, "请回答第二个问题！");
                } else if (purposeAnswer.equals("请选择")) {
                    sendMessage(MSG_SHOW_TOAST, "请回答第三个问题！");
                } else if (readAnswer.equals("请选择")) {
                    sendMessage(MSG_SHOW_TOAST, "请回答第四个问题！");
                } else if (readAnswer.equals("否")) {
                    sendMessage(MSG_SHOW_TOAST, "请返回重新阅读借款说明！");
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // final so the success callback can copy amount and period back out of
                            // it.
                            final Map<String, Object> params = new HashMap<String, Object>();
                            params.put("service", "borrow.apply");
                            params.put("amount", borrowData.get("amount"));
                            params.put("period", borrowData.get("period"));
                            // Sends the device model name followed by the API level string.
                            params.put("device_model", Build.MODEL + " - " + Build.VERSION.SDK);
                            params.put("os_version", Build.VERSION.RELEASE);
                            params.put("investigate", "YES");
                            params.put("income", incomeAnswer);
                            params.put("debt", debtAnswer);
                            params.put("purpose", purposeAnswer);
                            params.put("read", readAnswer);
                            loadingHelper.show();
                            try {
                                HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                                    @Override
                                    public void onSuccess(Object object, Call call, Response response) {
                                        super.onSuccess(object, call, response);
                                        loadingHelper.hide();
                                        JSONObject json = (JSONObject) object;
                                        String status = json.getString("status");
                                        if (status != null) {
                                            if (status.equals("y")) {
                                                // Set before navigating, so if this activity resumes
                                                // again refreshData finishes it instead of showing
                                                // the survey.
                                                applied = true;
                                                // A local JSONObject that hides the field; only
                                                // amount and period go on to the confirm screen.
                                                JSONObject borrowData = new JSONObject();
                                                borrowData.put("amount", params.get("amount"));
                                                borrowData.put("period", params.get("period"));
                                                navigateWithData(BorrowConfirmActivity.class, borrowData);
                                                // Finishing removes the survey from the back stack,
                                                // so pressing back on the confirm screen does not
                                                // return here.
                                                finish();
                                            } else {
                                                String msg = json.getString("msg");
                                                // A server rejection goes to the error dialog, whose
                                                // only button closes this screen; a missing status
                                                // only shows a toast and keeps the form.
                                                sendMessage(MSG_ERROR_DIALOG, msg);
                                            }
                                        } else {
                                            sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                loadingHelper.hide();
                                sendMessage(MSG_SHOW_TOAST, e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * cancelable(false) stops back presses and outside taps from closing the dialog, so the user
     * must tap the button, which finishes the activity. Nothing is shown while the activity is
     * finishing.
     */
    private void showErrorDialog(Context context, Object msg) {
        if (!isFinishing()) {
            String content = (String) msg;
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_title_warning)
                    .content(content)
                    .positiveText("知道了")
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Runs on every resume; once an apply has succeeded, coming back here closes the screen.
     */
    @Override
    protected void refreshData() {
        super.refreshData();
        if (applied != null && applied) {
            finish();
        }
    }

    /**
     * alwaysCallSingleChoiceCallback makes onSelection run on each tap, so one tap stores the text
     * and index and closes the dialog. The positive button only cancels and changes nothing.
     */
    private void showIncomeDialog() {
        if (!isFinishing()) {
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_title_select)
                    .items(R.array.incomeArray)
                    .itemsCallbackSingleChoice(incomeIndex, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            incomeValue.setText(text);
                            incomeIndex = which;
                            dialog.dismiss();
                            return true;
                        }
                    })
                    .alwaysCallSingleChoiceCallback()
                    .positiveText(R.string.dialog_cancel)
                    .show();
        }
    }

    /**
     * Same pattern as the income dialog, for the debt question; debtIndex keeps the previous pick
     * checked.
     */
    private void showDebtDialog() {
        if (!isFinishing()) {
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_title_select)
                    .items(R.array.debtArray)
                    .itemsCallbackSingleChoice(debtIndex, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            debtValue.setText(text);
                            debtIndex = which;
                            dialog.dismiss();
                            return true;
                        }
                    })
                    .alwaysCallSingleChoiceCallback()
                    .positiveText(R.string.dialog_cancel)
                    .show();
        }
    }

    /**
     * Same pattern for the purpose question, using purposeIndex.
     */
    private void showPurposeDialog() {
        if (!isFinishing()) {
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_title_select)
                    .items(R.array.purposeArray)
                    .itemsCallbackSingleChoice(purposeIndex, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            purposeValue.setText(text);
                            purposeIndex = which;
                            dialog.dismiss();
                            return true;
                        }
                    })
                    .alwaysCallSingleChoiceCallback()
                    .positiveText(R.string.dialog_cancel)
                    .show();
        }
    }

    /**
     * Same pattern for the read question. Its text decides whether submit goes ahead, since the
     * answer 否 blocks it.
     */
    private void showReadDialog() {
        if (!isFinishing()) {
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_title_select)
                    .items(R.array.readArray)
                    .itemsCallbackSingleChoice(readIndex, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            readValue.setText(text);
                            readIndex = which;
                            dialog.dismiss();
                            return true;
                        }
                    })
                    .alwaysCallSingleChoiceCallback()
                    .positiveText(R.string.dialog_cancel)
                    .show();
        }
    }

    /**
     * Does nothing after onDestroy has set the handler to null, so late callbacks post no
     * messages.
     */
    private void sendMessage(int what, String object) {
        if (handler != null) {
            handler.obtainMessage(what, object).sendToTarget();
        }
    }

    /**
     * Pending work is cleared before the base teardown, and the handler is set to null last, so
     * sendMessage from any late callback does nothing.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
}
