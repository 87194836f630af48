/*
 * Lets the user reset the phone service password for the mobile number passed in the intent, using
 * a code sent by SMS. The send button checks the number and posts account.jxlChangeMobilePassword
 * with the intent's token and provider and type smsType. After any reply it starts a 60-tick
 * countdown and switches smsType from "send" to "resend". Submitting needs that switch plus a code
 * and a new password, posts the same service with type "reset", and closes the screen when status
 * is "y". Results reach the user through sendMessage and a main-thread handler, using message
 * codes, helpers and navigation setup inherited from BaseActivity.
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

public class ResetMobilePwdActivity extends BaseActivity {

    Button sendVcodeButton;
    ResetVcodeSender vcodeSender;
    Button submitButton;
    EditText mobileInput;
    EditText authPasswordInput;
    EditText authVcodeInput;

    /**
     * The intent's data map; token and provider are read from it again on every request.
     */
    HashMap<String, Object> params;
    String mobile = "";
    /**
     * "send" until the first send reply arrives, then "resend". It is both the request type and
     * the gate that lets submitNewPassword go ahead.
     */
    String smsType = "send";

    /**
     * Held as a field so the anonymous callbacks and the handler can pass this activity rather
     * than themselves.
     */
    private final Context activityContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView overrides BaseActivity's hook and does all the setup; refreshData has nothing
        // to load here.
        initView();
    }

    @Override
    protected void initView(){
        setContentView(R.layout.activity_reset_mobile_pwd);
        RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        // loadingHelper comes from BaseActivity and is pointed at this layout's overlay before any
        // use.
        loadingHelper.setLayout(loadingLayout);
        this.setNavTitle(R.string.nav_title_reset_mobile_pwd);
        this.setupBackButton();

        // 获取表单
        mobileInput = (EditText)findViewById(R.id.input_mobile);
        authPasswordInput = (EditText)findViewById(R.id.input_auth_mobile_pwd);
        authVcodeInput = (EditText)findViewById(R.id.input_auth_mobile_vcode);
        sendVcodeButton = (Button)findViewById(R.id.btn_auth_mobile_vcode);

        // 传过来的参数
        params = (HashMap<String, Object>) this.getIntent().getExtras().get("data");
        // String.valueOf turns a missing key into the text "null", which later fails the phone
        // pattern instead of throwing.
        mobile = String.valueOf(params.get("mobile"));
        // 不可更改
        mobileInput.setHint(mobile+"（不可更改）");

        // 初始化验证码发送
        vcodeSender = new ResetVcodeSender();
        // Binds the send listener, which is the only place smsType leaves "send".
        vcodeSender.bindSendClick();

        // 提交新的服务密码
        submitButton = (Button)findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNewPassword();
            }
        });
    }

    @Override
    protected void refreshData() {

    }

    /**
     * 发送消息给消息管理器
     */
    private void sendMessage(int what, String msg) {
        // handler is nulled in onDestroy, so replies that arrive after the screen is gone are
        // dropped here.
        if (handler != null){
            handler.obtainMessage(what, msg).sendToTarget();
        }
    }

    /**
     * 校验表单并提交新的服务密码
     */
    private void submitNewPassword() {
        // Both fields are taken as typed, with no trimming, so a lone space counts as filled.
        String vcode = authVcodeInput.getText().toString();
        String password = authPasswordInput.getText().toString();

        // smsType still being "send" means no send reply has come back yet.
        if (smsType.equals("send")) {
            sendMessage(MSG_SHOW_TOAST, "请先获取验证码！");
        } else if (vcode.equals("")) {
            sendMessage(MSG_SHOW_TOAST, "请输入验证码！");
        } else if (password.equals("")) {
            sendMessage(MSG_SHOW_TOAST, "请输入新的服务密码！");
        } else {
            // 修改服务密码请求参数
            Map<String, Object> formData = new HashMap<String, Object>();
            // Same service as the send request; type "reset" together with captcha and password
            // makes this the change itself.
            formData.put("service", "account.jxlChangeMobilePassword");
            // A missing token or provider is sent as the text "null" through String.valueOf.
            formData.put("token", String.valueOf(params.get("token")));
            formData.put("account", mobile);
            formData.put("website", String.valueOf(params.get("provider")));
            formData.put("captcha", vcode);
            formData.put("password", password);
            formData.put("type", "reset");

            loadingHelper.show();
            try {
                HttpUtils.postJson(this.getApplication(), formData, new JsonDecryptCallback(activityContext) {
                    @Override
                    public void onSuccess(Object obj, Call call, Response response) {
                        super.onSuccess(obj, call, response);
                        loadingHelper.hide();

                        JSONObject json = (JSONObject) obj;
                        String status = json.getString("status");
                        String message = json.getString("msg");

                        // Only an exact "y" counts as success; any other status shows msg as an
                        // alert and keeps the form open.
                        if (status != null) {
                            if (!status.equals("y")) {
                                sendMessage(MSG_SHOW_ALERT, message);
                            } else {
                                // 修改成功
                                sendMessage(MSG_SHOW_LONG_TOAST, message);
                                // Finishes right after queueing the long toast.
                                finish();
                            }
                        } else {
                            sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                        }
                    }
                });
            } catch (Exception e) {
                loadingHelper.hide();
                // Only exceptions thrown while starting the request land here.
                sendMessage(MSG_SHOW_TOAST, e.getMessage());
            }
        }
    }

    /**
     * 消息管理器
     */
    private Handler handler = new Handler(){
        // Runs on the main thread, where the handler was created with the activity; every case
        // expects a String in obj.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String toastText = (String) msg.obj;
                    messageHelper.showToast(toastText);
                    break;
                case MSG_SHOW_ALERT:
                    String warningText = (String) msg.obj;
                    // Skips the dialog once finish has been called, since the dialog needs this
                    // activity's window.
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(activityContext, warningText);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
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
        // timer is created only after the first send reply, so it can still be null here.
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
    public class ResetVcodeSender {

        /**
         * Ticks left, reset to 60 when a countdown ends.
         */
        Integer countdown = 60;
        Timer timer;
        /**
         * Rebuilt on every tap from the current mobile.
         */
        Matcher phoneMatcher;

        // 绑定按钮发送动作
        public void bindSendClick(){
            // 发送验证码
            sendVcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pattern needs 11 characters: "1", one character from the class, then
                    // nine digits. Example: "13812345678" passes, "12812345678" fails at the
                    // second digit, and "1381234567" is one short.
                    phoneMatcher = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$").matcher(mobile);

                    // mobile is fixed from the intent, so this fires only when the extra was an
                    // empty string.
                    if (mobile.equals("")) {
                        sendMessage(MSG_SHOW_TOAST, "请输入您的手机号码！");
                    } else if (!phoneMatcher.matches()) {
                        sendMessage(MSG_SHOW_TOAST, "手机号码格式不正确！");
                    } else {

                        // 发送验证码请求参数
                        Map<String, Object> formData = new HashMap<String, Object>();
                        formData.put("service", "account.jxlChangeMobilePassword");
                        formData.put("token", String.valueOf(params.get("token")));
                        formData.put("account", mobile);
                        formData.put("website", String.valueOf(params.get("provider")));
                        // "send" on the first tap and "resend" on later taps.
                        formData.put("type", smsType);

                        loadingHelper.show();
                        try {
                            HttpUtils.postJson(getApplication(), formData, new JsonDecryptCallback(activityContext) {
                                @Override
                                public void onSuccess(Object obj, Call call, Response response) {
                                    super.onSuccess(obj, call, response);
                                    loadingHelper.hide();

                                    JSONObject json = (JSONObject) obj;
                                    String status = json.getString("status");
                                    String message = json.getString("msg");

                                    // A missing status gives a generic retry toast, and any status
                                    // other than "y" shows msg as an alert.
                                    if (status != null) {
                                        if (!status.equals("y")) {
                                            sendMessage(MSG_SHOW_ALERT, message);
                                        } else {
                                            // 发送成功
                                            sendMessage(MSG_SHOW_LONG_TOAST, message);
                                        }
                                    } else {
                                        sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                                    }
                                    // Runs after every onSuccess, whatever the status, so the
                                    // button stays locked for 60 ticks either way.
                                    startCountdown();

                                    // Also set after every reply, which is what unlocks the submit
                                    // step.
                                    smsType = "resend";
                                }
                            });
                        } catch (Exception e) {
                            loadingHelper.hide();
                            sendMessage(MSG_SHOW_TOAST, e.getMessage());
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
            timer.schedule(new ResetCountdownTask(), 1000, 1000);
        }

        // 倒数计时器
        public class ResetCountdownTask extends TimerTask {
            /**
             * Runs on the Timer's background thread once a second, starting one second after
             * scheduling, and posts the view changes to the UI thread.
             */
            @Override
            public void run() {
                // 主线程中更新UI
                ResetMobilePwdActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: the first tick shows "59秒", and the sixtieth reaches 0 and
                        // restores the button at once.
                        countdown--;
                        sendVcodeButton.setText(countdown + "秒");

                        // 倒数到0时取消掉定时器，恢复按钮原始状态
                        if (countdown <= 0) {
                            countdown = 60;
                            // Ends this Timer's thread; the next reply creates a new one.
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
