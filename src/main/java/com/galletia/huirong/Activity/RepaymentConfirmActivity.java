/*
 * Collects a one-time code and submits a repayment for the borrow passed in the intent. Tapping
 * the send button posts a borrow.refundBF request with the amount and borrow code. A successful
 * reply stores data.business_no and starts a 60-tick countdown that keeps the button disabled.
 * Tapping pay needs that stored business number and a typed code, then posts the same service with
 * sms_code and business_no, and closes the screen on success. Replies reach the user as text
 * passed through sendMessage to a handler that shows a toast, a warning dialog or an image toast.
 * onDestroy clears and nulls that handler and cancels the countdown timer.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.Utils.LoadingOverlay;
import com.galletia.huirong.Utils.ToastUtils;
import com.galletia.huirong.config.AppConfig;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RepaymentConfirmActivity extends Activity {

    /**
     * Icon font loaded from assets; only the close button uses it.
     */
    protected Typeface iconTypeface;
    /**
     * Formats the amount for the ¥ label; its pattern comes from AppConfig.
     */
    protected DecimalFormat amountFormat;
    Button payButton;
    Button closeButton;
    Button sendVcodeButton;
    /**
     * Owns the countdown timer, which onDestroy cancels.
     */
    RepaymentVcodeSender vcodeSender;
    TextView amountText;
    EditText bankCardInput;
    EditText bankMobileInput;
    EditText vcodeInput;
    private ToastUtils messageHelper;
    private LoadingOverlay loadingHelper;

    // 消息类型
    public static final int MSG_TOAST = 800;
    /**
     * The values 800 to 802 are what handleMessage switches on; ResetMobilePwdActivity uses the
     * same numbers through BaseActivity's names.
     */
    public static final int MSG_DIALOG = 801;
    public static final int MSG_SUCCESS = 802;

    /**
     * Held as a field so the anonymous listeners, callbacks and handler can pass this activity,
     * since this inside them names the anonymous object.
     */
    private final Context activityContext = this;

    String bankNo = "";
    String bankMobile = "";
    String bankName = "";
    /**
     * bankNo, bankName and bankMobile only fill input hints, while amount and borrowCode are sent
     * with both requests.
     */
    String borrowCode = "";
    Double amount = 0.0;
    /**
     * Empty until a code request succeeds and stores the server's business_no. The pay button
     * reads empty as no code requested yet, and a later successful send overwrites it.
     */
    String businessNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        iconTypeface = AppConfig.loadTypeface(getAssets(), "fonts/iconfont.ttf");

        // Comes after requestWindowFeature, which must be called before any content is set.
        setContentView(R.layout.activity_repayment_confirm);

        // 全局错误提示
        messageHelper = ToastUtils.getInstance();
        // The toast helper is a shared instance and is given the application context, which
        // outlives this activity.
        messageHelper.context = this.getApplicationContext();
        // 加载动画
        loadingHelper = LoadingOverlay.getInstance();
        RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        // The overlay helper is also shared, so it is pointed at this screen's layout_loading view
        // before any show or hide.
        loadingHelper.setLayout(loadingLayout);

        amountFormat = AppConfig.createDecimalFormat();

        // The extras must hold a HashMap under "data" with amount, bankNo, bankMobile, bankName
        // and borrowCode. Each value is read through toString, so a missing key throws here, and
        // amount must parse as a double, such as "1500.5".
        HashMap<String, Object> params = (HashMap<String, Object>) this.getIntent().getExtras().get("data");
        amount = Double.valueOf(params.get("amount").toString());
        bankNo = params.get("bankNo").toString();
        bankMobile = params.get("bankMobile").toString();
        bankName = params.get("bankName").toString();
        borrowCode = params.get("borrowCode").toString();

        // 获取dom
        sendVcodeButton = (Button) findViewById(R.id.btn_send_vcode);
        bankCardInput = (EditText) findViewById(R.id.input_bank_card);
        bankMobileInput = (EditText) findViewById(R.id.input_bank_mobile);
        vcodeInput = (EditText) findViewById(R.id.input_vcode);
        amountText = (TextView) findViewById(R.id.txt_repayment_amount);
        payButton = (Button) findViewById(R.id.btn_pay);
        closeButton = (Button) findViewById(R.id.btn_dialog_close);
        closeButton.setTypeface(iconTypeface);

        // 显示还款金额
        amountText.setText("¥"+amountFormat.format(amount));
        // Example: bankNo "1234" and bankName "X" give the hint "1234（X）".
        bankCardInput.setHint(bankNo+"（"+bankName+"）");
        bankMobileInput.setHint(bankMobile);

        // 初始化验证码发送
        vcodeSender = new RepaymentVcodeSender();
        // Attaches the send-code listener; the pay listener below depends on the businessNo that
        // it fills in.
        vcodeSender.bindSendClick();

        // 关闭页面
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 正式还款
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断验证码是否填写
                if (businessNo.equals("")){
                    // businessNo is still empty, so no code has been sent from this screen yet.
                    sendMessage(MSG_TOAST, "请先获取验证码！");
                } else if (vcodeInput.getText().toString().equals("")) {
                    sendMessage(MSG_TOAST, "请输入验证码！");
                } else {
                    // 还款请求参数
                    Map<String, Object> formData = new HashMap<String, Object>();
                    formData.put("service", "borrow.refundBF");
                    formData.put("amount", amount);
                    formData.put("borrow_code", borrowCode);
                    formData.put("sms_code", vcodeInput.getText());
                    // Ties this payment to the code request that produced businessNo.
                    formData.put("business_no", businessNo);

                    // Shown before posting. It is hidden again in onSuccess, or in the catch if
                    // postJson throws before returning.
                    loadingHelper.show();
                    try {
                        HttpUtils.postJson(getApplication(), formData, new JsonDecryptCallback(activityContext) {
                            @Override
                            public void onSuccess(Object obj, Call call, Response response) {
                                super.onSuccess(obj, call, response);
                                loadingHelper.hide();

                                // The callback passes the parsed reply as a fastjson JSONObject
                                // carrying status and msg.
                                JSONObject json = (JSONObject) obj;
                                String serverMessage = json.getString("msg");
                                // A missing status counts as bad data. Any status other than "n",
                                // not only "y", is treated as paid.
                                if (json.getString("status") != null) {
                                    if (!json.get("status").equals("n")) {
                                        sendMessage(MSG_SUCCESS, serverMessage);
                                        // Closes the confirm screen right after queueing the
                                        // success message.
                                        finish();
                                    } else {
                                        // A rejection keeps the screen open and shows msg in a
                                        // warning dialog.
                                        sendMessage(MSG_DIALOG, serverMessage);
                                    }
                                } else {
                                    sendMessage(MSG_TOAST, "数据错误，请重试！");
                                }
                            }
                        });
                    } catch (Exception e) {
                        loadingHelper.hide();
                        // Only exceptions thrown while starting the request reach here; their
                        // message becomes a toast.
                        sendMessage(MSG_TOAST, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 发送消息给消息管理器
     */
    private void sendMessage(int what, String msg) {
        // handler is nulled in onDestroy, so a reply that arrives after the screen is gone is
        // dropped here instead of throwing.
        if (handler != null){
            // obtainMessage stores msg in Message.obj, which handleMessage casts back to String;
            // sendToTarget queues it on the handler's looper.
            handler.obtainMessage(what, msg).sendToTarget();
        }
    }

    /**
     * 消息管理器
     */
    private Handler handler = new Handler(){
        // Runs on the main thread, because the handler is created with the activity and bound to
        // that looper. Every case expects a String in obj.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TOAST:
                    String toastText = (String) msg.obj;
                    messageHelper.showToast(toastText);
                    break;
                case MSG_DIALOG:
                    String warningText = (String) msg.obj;
                    // Skips the dialog once finish has been called, since the dialog needs this
                    // activity's window.
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(activityContext, warningText);
                    }
                    break;
                case MSG_SUCCESS:
                    String successText = (String) msg.obj;
                    messageHelper.showImageToast(successText);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // remove所有消息回调
        handler.removeCallbacksAndMessages(null);
        // timer exists only after a successful send, so it can still be null here.
        if (vcodeSender.timer != null) {
            vcodeSender.timer.cancel();
        }
        // 隐藏加载动画
        loadingHelper.hide();
        super.onDestroy();

        // Nulled after super.onDestroy so that later sendMessage calls see null and return.
        handler = null;
    }

    /**
     * 验证码发送类
     */
    public class RepaymentVcodeSender {

        /**
         * Ticks left. It is reset to 60 when a countdown ends, so the next send starts from 60
         * again.
         */
        Integer countdown = 60;
        /**
         * A fresh Timer for each countdown, cancelled by the last tick or by onDestroy.
         */
        Timer timer;

        // 绑定按钮发送动作
        public void bindSendClick(){
            // 发送验证码
            sendVcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 金额判断
                    if (amount <= 0) {
                        // amount comes from the intent and is not edited on this screen, so this
                        // fires only when a zero or negative amount was passed in.
                        sendMessage(MSG_TOAST, "请输入要还款的金额！");
                    } else {
                        // 发送验证码请求参数
                        Map<String, Object> formData = new HashMap<String, Object>();
                        // Same service as the pay request. The reply's data.business_no is what
                        // the later pay request sends back.
                        formData.put("service", "borrow.refundBF");
                        formData.put("amount", amount);
                        formData.put("borrow_code", borrowCode);

                        loadingHelper.show();
                        try {
                            HttpUtils.postJson(getApplication(), formData, new JsonDecryptCallback(activityContext) {
                                @Override
                                public void onSuccess(Object obj, Call call, Response response) {
                                    super.onSuccess(obj, call, response);
                                    loadingHelper.hide();

                                    JSONObject json = (JSONObject) obj;
                                    String serverMessage = json.getString("msg");
                                    if (json.getString("status") != null) {
                                        // Here too only "n" means failure, matching the pay
                                        // handler.
                                        if (json.get("status").equals("n")) {
                                            sendMessage(MSG_DIALOG, serverMessage);
                                        } else {
                                            // 发送成功
                                            JSONObject dataObj = json.getJSONObject("data");
                                            // Stored for the pay request, which refuses to submit
                                            // while it is empty.
                                            businessNo = dataObj.getString("business_no");
                                            startCountdown();

                                            sendMessage(MSG_SUCCESS, serverMessage);
                                        }
                                    } else {
                                        sendMessage(MSG_TOAST, "数据错误，请重试！");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            loadingHelper.hide();
                            sendMessage(MSG_TOAST, e.getMessage());
                        }
                    }
                }
            });
        }

        // 发送后启动倒计时
        private void startCountdown() {
            // Disabling the button blocks another send until the countdown ends.
            sendVcodeButton.setEnabled(false);
            sendVcodeButton.setTextColor(getResources().getColor(R.color.gray));

            // Timer只能使用一次，需要每次重新实例化
            timer = new Timer();
            // 启动倒计时
            timer.schedule(new RepaymentCountdownTask(), 1000, 1000);
        }

        // 倒数计时器
        public class RepaymentCountdownTask extends TimerTask {
            /**
             * Runs on the Timer's background thread once a second, starting one second after
             * scheduling. The work is posted to the UI thread because views may only change there.
             */
            @Override
            public void run() {
                // 主线程中更新UI
                RepaymentConfirmActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // countdown only changes on the UI thread, so ticks cannot race each
                        // other. Example: the first tick shows "59秒", and the sixtieth reaches 0
                        // and restores the button at once.
                        countdown--;
                        sendVcodeButton.setText(countdown + "秒");

                        // 倒数到0时取消掉定时器，恢复按钮原始状态
                        if (countdown <= 0) {
                            countdown = 60;
                            // Ends this Timer's thread; the next successful send creates a new
                            // one.
                            timer.cancel();
                            sendVcodeButton.setEnabled(true);
                            sendVcodeButton.setText(R.string.login_btn_vcode);
                            sendVcodeButton.setTextColor(getResources().getColor(R.color.color_primary));
                        }
                    }
                });
            }
        };
    };
}
