/*
 * Binds a bank card in two steps that share state through fields. onCreate loads
 * "account.userinfo" to show the name and ID number as hints and to prefill the mobile number. The
 * user picks a bank from a dialog backed by two parallel arrays, then BankBindVcodeHelper sends
 * "account.bankcardBindBF" without a code, stores the returned order_no in orderNo and starts a
 * 60-second countdown on the send button. submitBankCard sends the same service again with
 * sms_code and order_no and closes the screen on success. bankCode, selectedBankIndex and orderNo
 * carry the choices from one step to the next, and the handler shows toasts, alerts and the bank
 * dialog.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDataBankBindActivity extends BaseActivity {
    // -----------------------------------------------------------------------------------------------------------------
    // 常量与变量
    EditText etRealName;
    EditText etIdNo;
    EditText etBankNo;
    EditText etBankName;
    EditText etMobile;
    EditText etVcode;
    Button btnSelectBank;
    Button btnSendVcode;
    BankBindVcodeHelper vcodeHelper;
    Button btnSubmit;
    Button btnCustomerService;
    /**
     * Empty until a bank is chosen in the dialog; both validation chains compare it to "" to
     * require a choice.
     */
    String bankCode = "";
    /**
     * -1 means no item is preselected the first time the bank dialog opens; after that it holds
     * the last chosen index.
     */
    int selectedBankIndex = -1;
    /**
     * Empty until a send-code request succeeds; submitBankCard refuses to submit while it is null
     * or empty.
     */
    String orderNo = "";
    private static final int MSG_SELECT_BANK = 809;
    // 类成员变量
    private final Context context = this;
    /**
     * Parallel to bankCodes: index i names the bank whose code is bankCodes[i], with 16 entries in
     * each. A new bank must be added to both arrays at the same position.
     */
    private final String[] bankNames = {"中国工商银行", "中国农业银行", "中国建设银行", "中国银行", "中国交通银行",
            "兴业银行", "中信银行", "中国光大银行", "平安银行", "中国邮政储蓄银行", "上海银行", "浦东发展银行",
            "中国民生银行", "招商银行", "广发银行", "华夏银行"
    };
    /**
     * Looked up by the dialog's selected index; for example, index 3 "中国银行" gives "BOC".
     */
    private final String[] bankCodes = {"ICBC", "ABC", "CCB", "BOC", "BCOM",
            "CIB", "CITIC", "CEB", "PAB", "PSBC", "SHB", "SPDB",
            "CMBC", "CMB", "GDB", "HXB"
    };

    // Handlers
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    // 错误消息Toast
                    String error = (String) msg.obj;
                    messageHelper.showToast(error);
                    break;
                case MSG_SHOW_ALERT:
                    // 错误信息Dialog
                    String errorDialog = (String) msg.obj;
                    if (!isFinishing())
                        messageHelper.showWarningDialog(context, errorDialog);
                    break;
                case MSG_SHOW_LONG_TOAST:
                    // 成功消息Toast
                    String success = (String) msg.obj;
                    messageHelper.showImageToast(success);
                    break;
                case MSG_SELECT_BANK:
                    if (!isFinishing()) {

                        // Passing selectedBankIndex preselects the previous choice.
                        // alwaysCallSingleChoiceCallback makes each tap run the callback at once,
                        // and the callback dismisses the dialog itself, so the positive button
                        // only closes it.
                        new MaterialDialog.Builder(context).title(R.string.dialog_title_select_bank)
                                .items(bankNames)
                                .itemsCallbackSingleChoice(selectedBankIndex, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {
                                        etBankName.setText(text);
                                        selectedBankIndex = i;
                                        // The shown name, the index and the code are updated
                                        // together, so the text field, the preselection and the
                                        // submitted bank_code stay consistent.
                                        bankCode = bankCodes[i];
                                        dialog.dismiss();
                                        return true;
                                    }
                                })
                                .alwaysCallSingleChoiceCallback()
                                .positiveText(R.string.dialog_cancel)
                                .show();
                    }
                    break;
            }
        }
    };

    //-----------------------------------------------------------------------------------------------------------------
    // 生命周期回调
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // initView must run first because refreshData writes into the views; unlike the card
        // screen, user info loads only once here, not on every resume.
        refreshData();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 初始化界面
    @Override
    protected void initView() {
        super.initView();

        // 布局
        setContentView(R.layout.activity_my_data_bank_bind);
        // 标题
        super.setNavTitle(R.string.nav_title_my_data_bank_bind);
        // 导航栏返回按钮
        super.setupBackButton();

        // 加载层
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        // 界面元素
        etRealName = (EditText) findViewById(R.id.input_real_name);
        etIdNo = (EditText) findViewById(R.id.input_id_no);
        etBankNo = (EditText) findViewById(R.id.input_bank_no);
        etBankName = (EditText) findViewById(R.id.input_bank_name);
        etMobile = (EditText) findViewById(R.id.input_bank_mobile);
        etVcode = (EditText) findViewById(R.id.input_vcode);
        btnSelectBank = (Button) findViewById(R.id.btn_bank_select);
        btnSendVcode = (Button) findViewById(R.id.btn_send_vcode);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnCustomerService = (Button) findViewById(R.id.btn_customer_service);

        // 设置按钮事件
        btnSelectBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 发送消息到handler
                postMessage(MSG_SELECT_BANK, null);
            }
        });

        // 获取验证码事件
        vcodeHelper = new BankBindVcodeHelper();
        // setup wires btnSendVcode, so it must come after that button is looked up above.
        vcodeHelper.setup();

        // 提交事件
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBankCard();
            }
        });

        // 在线客服
        btnCustomerService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startServiceChat();
            }
        });
    }

    /**
     * 刷新数据
     * 在onCreate中调用
     */
    @Override
    protected void refreshData() {
        // The overlay is shown at once and the request runs later from the handler queue.
        super.refreshData();

        // 加载层
        loadingHelper.show();

        // 通过handler投递请求
        handler.post(new Runnable() {
            @Override
            public void run() {

                Map<String, Object> reqData = new HashMap<String, Object>();
                reqData.put("service", "account.userinfo");
                try {
                    HttpUtils.postJson(getApplication(), reqData, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object response, Call call, Response httpResponse) {
                            super.onSuccess(response, call, httpResponse);
                            loadingHelper.hide();
                            JSONObject result = (JSONObject) response;

                            // 判断请求状态
                            String status = result.getString("status");
                            // A null status gives a generic toast, a status other than "y" toasts
                            // the server's msg, and "y" fills the fields.
                            if (status != null) {
                                // 状态处理
                                if (status.equals("y")) {
                                    // 返回数据
                                    JSONObject data = result.getJSONObject("data");
                                    // 赋值
                                    etRealName.setHint(data.getString("real_name"));
                                    etIdNo.setHint(data.getString("id_number"));
                                    // Name and ID number are set only as hints, so those fields
                                    // stay empty, while the mobile number is real text the user
                                    // can edit and the phone regex will check.
                                    etMobile.setText(data.getString("mobile"));
                                } else {
                                    // 发送状态错误消息
                                    postMessage(MSG_SHOW_TOAST, result.getString("msg"));
                                }
                            } else {
                                // 状态服务器错误
                                postMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // A synchronous failure from postJson hides the overlay and shows the error
                    // view.
                    loadingHelper.hide();
                    showErrorView(e.getMessage());
                }

            }
        });
    }

    /**
     * 发送消息的简单方法
     *
     * @param message Message ID
     * @param obj     消息文本、数据对象等
     */
    private void postMessage(int what, String obj) {
        // handler is null after onDestroy, so messages posted by late callbacks are dropped.
        if (handler != null)
            handler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * 校验输入并提交绑卡
     */
    private void submitBankCard() {
        // 输入框
        String bankNo = etBankNo.getText().toString();
        String mobile = etMobile.getText().toString();
        // The mobile number must be exactly 11 characters: "1", one character from the class, then
        // nine digits. For example, "13812345678" passes and "12812345678" fails on its second
        // character.
        Pattern phonePattern = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$"); // 验证手机号
        Matcher phoneMatcher = phonePattern.matcher(mobile);
        String vcode = etVcode.getText().toString();

        // The first failing check wins and shows one toast; the order is card number, bank, empty
        // mobile, mobile format, missing orderNo, then empty code. Only presence is checked for
        // the card number and the code.
        if (bankNo.equals("")) {
            postMessage(MSG_SHOW_TOAST, "请输入您的银行卡账号！");
        } else if (bankCode.equals("")) {
            postMessage(MSG_SHOW_TOAST, "请选择银行名称！");
        } else if (mobile.equals("")) {
            postMessage(MSG_SHOW_TOAST, "请输入银行卡预留手机号！");
        } else if (!phoneMatcher.matches()) {
            postMessage(MSG_SHOW_TOAST, "手机号码格式不正确！");
        } else if (orderNo == null || orderNo.equals("")) {
            postMessage(MSG_SHOW_TOAST, "请先获取验证码！");
        } else if (vcode.equals("")) {
            postMessage(MSG_SHOW_TOAST, "请输入预留手机接收到的验证码！");
        } else {
            Map<String, Object> reqData = new HashMap<String, Object>();
            // Same service key as the send-code request, but this one adds sms_code and the
            // orderNo from that step.
            reqData.put("service", "account.bankcardBindBF");
            reqData.put("bank_no", bankNo);
            reqData.put("bank_code", bankCode);
            reqData.put("mobile", mobile);
            reqData.put("sms_code", vcode);
            reqData.put("order_no", orderNo);

            loadingHelper.show();
            try {
                HttpUtils.postJson(getApplication(), reqData, new JsonDecryptCallback(context) {
                    @Override
                    public void onSuccess(Object response, Call call, Response httpResponse) {
                        super.onSuccess(response, call, httpResponse);
                        loadingHelper.hide();
                        JSONObject result = (JSONObject) response;

                        // 判断请求状态
                        String status = result.getString("status");
                        String msg = result.getString("msg");
                        // Here any status other than "n" counts as success: the msg is shown as a
                        // long toast and the screen closes. Only "n" raises the warning dialog.
                        if (status != null) {
                            // 状态处理
                            if (status.equals("n")) {
                                // 状态错误，提示状态错误消息
                                postMessage(MSG_SHOW_ALERT, msg);
                            } else {
                                // 发送成功消息
                                postMessage(MSG_SHOW_LONG_TOAST, msg);
                                // 关闭当前页面
                                MyDataBankBindActivity.this.finish();
                            }
                        } else {
                            // 状态服务器错误
                            postMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                        }
                    }
                });
            } catch (Exception e) {
                // Runs only when postJson throws before a reply arrives; the overlay is hidden and
                // the exception text is toasted.
                loadingHelper.hide();
                postMessage(MSG_SHOW_TOAST, e.getMessage());
            }
        }

    }

    @Override
    protected void onDestroy() {
        // 清除消息队列
        handler.removeCallbacksAndMessages(null);
        // The Timer runs on its own thread and is not tied to the handler, so it has to be
        // cancelled separately; it stays null until a code has been sent.
        if (vcodeHelper.countdownTimer != null) {
            vcodeHelper.countdownTimer.cancel();
        }
        // 释放加载层
        loadingHelper.hide();
        super.onDestroy();
        // Set to null last so postMessage calls from requests still in flight become no-ops.
        handler = null;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 获取验证码辅助类
    public class BankBindVcodeHelper {
        String pendingText;
        /**
         * Replaced on every send-code click with a matcher for the number typed at that moment.
         */
        Matcher phoneMatcher; // 手机号验证器
        /**
         * A new Timer is made for each countdown, and it is cancelled when the count reaches zero
         * or the activity is destroyed.
         */
        Timer countdownTimer; // 倒计时器
        /**
         * Counts down from 60 once per tick and goes back to 60 when it reaches 0, ready for the
         * next send.
         */
        Integer secondsLeft = 60; // 剩余时间

        /**
         * 安装组件
         */
        public void setup() {
            // Runs the same checks as submitBankCard except for orderNo and the code, which this
            // step creates.
            btnSendVcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 输入框
                    final String bankNo = etBankNo.getText().toString();
                    String mobile = etMobile.getText().toString();
                    // 验证
                    Pattern phonePattern = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$"); // 验证手机号
                    phoneMatcher = phonePattern.matcher(mobile);

                    if (bankNo.equals("")) {
                        postMessage(MSG_SHOW_TOAST, "请输入您的银行卡账号！");
                    } else if (bankCode.equals("")) {
                        postMessage(MSG_SHOW_TOAST, "请选择银行名称！");
                    } else if (mobile.equals("")) {
                        postMessage(MSG_SHOW_TOAST, "请输入银行卡预留手机号！");
                    } else if (!phoneMatcher.matches()) {
                        postMessage(MSG_SHOW_TOAST, "手机号码格式不正确！");
                    } else {
                        Map<String, Object> reqData = new HashMap<String, Object>();
                        // Without sms_code and order_no, this request asks for a code; the reply's
                        // order_no feeds the later submit.
                        reqData.put("service", "account.bankcardBindBF");
                        reqData.put("bank_no", bankNo);
                        reqData.put("bank_code", bankCode);
                        reqData.put("mobile", mobile);
                        // 加载层
                        loadingHelper.show();
                        try {
                            HttpUtils.postJson(getApplication(), reqData, new JsonDecryptCallback(context) {
                                @Override
                                public void onSuccess(Object response, Call call, Response httpResponse) {
                                    super.onSuccess(response, call, httpResponse);
                                    loadingHelper.hide();
                                    JSONObject result = (JSONObject) response;

                                    // 判断请求状态
                                    String status = result.getString("status");
                                    String msg = result.getString("msg");
                                    // A null status gives a generic toast, "n" shows msg in a
                                    // warning dialog, and any other status stores data.order_no
                                    // and starts the countdown.
                                    if (status != null) {
                                        // 状态处理
                                        if (status.equals("n")) {
                                            // 状态错误，提示状态错误消息
                                            postMessage(MSG_SHOW_ALERT, msg);
                                        } else {
                                            JSONObject data = result.getJSONObject("data");
                                            // Each resend overwrites orderNo, so submit always
                                            // uses the order from the latest successful request.
                                            orderNo = data.getString("order_no");
                                            // 发送成功消息
                                            postMessage(MSG_SHOW_LONG_TOAST, msg);
                                            // 发送验证码，开始倒计时
                                            startCountdown();
                                        }
                                    } else {
                                        // 状态服务器错误
                                        postMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            loadingHelper.hide();
                            postMessage(MSG_SHOW_TOAST, e.getMessage());
                        }
                    }

                }
            });
        }

        /**
         * 开始倒计时
         */
        private void startCountdown() {
            // Disabling the button keeps a second request and a second timer from starting while
            // the countdown runs.
            btnSendVcode.setEnabled(false);
            btnSendVcode.setTextColor(getResources().getColor(R.color.gray));

            // 启动计时器
            countdownTimer = new Timer();
            // The first tick comes after 1000 ms, then one every 1000 ms on the Timer's background
            // thread.
            countdownTimer.schedule(new VcodeCountdownTask(), 1000, 1000);
        }

        // 计时器任务处理
        public class VcodeCountdownTask extends TimerTask {
            /**
             * run executes on the Timer thread, so all view and counter changes are handed to the
             * UI thread below.
             */
            @Override
            public void run() {

                // 更新界面必须在ui线程内执行
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is changed only on the UI thread. Starting from 60, the
                        // first tick shows "59秒".
                        secondsLeft--;
                        btnSendVcode.setText(secondsLeft + "秒");

                        // On the sixtieth tick the count reaches 0: the "0秒" text is replaced at
                        // once by the original label, the counter goes back to 60, the timer stops
                        // and the button is enabled again.
                        if (secondsLeft <= 0) {
                            secondsLeft = 60;
                            countdownTimer.cancel();

                            // 按钮文本
                            btnSendVcode.setEnabled(true);
                            btnSendVcode.setText(R.string.login_btn_vcode);
                            btnSendVcode.setTextColor(getResources().getColor(R.color.color_primary));
                        }
                    }
                });
            }
        }
    }
}
