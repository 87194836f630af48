/*
 * Resets a forgotten password by phone: a captcha image is fetched on open, the phone and image
 * code request an SMS code, and the phone, SMS code and new password are posted to reset the
 * account. Checks run in click listeners, requests run in runnables posted to the handler, and
 * each reply's status field picks a toast, a warning dialog or a success toast. All messages go
 * through postMessage, so once onDestroy nulls the handler, late replies show nothing. After a
 * code is sent, the inner sender locks its button for a sixty-second countdown.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.BitmapResultCallback;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.config.AppConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPwdActivity extends BaseActivity {

    /**
     * Held as a field so the anonymous listeners and callbacks below can pass the activity itself;
     * inside them a bare this would be the anonymous object.
     */
    private final Context context = this;

    // 定义消息
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    // Error message
                    String errorMessage = (String) msg.obj;
                    messageHelper.showToast(errorMessage);
                    break;
                case MSG_SHOW_ALERT:
                    // Warning message
                    String warningMessage = (String) msg.obj;
                    // Skips the dialog when the activity is already closing, since a dialog needs
                    // a live window to attach to.
                    if (!ForgotPwdActivity.this.isFinishing()) {
                        messageHelper.showWarningDialog(context, warningMessage);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    // Success message
                    String successMessage = (String) msg.obj;
                    messageHelper.showImageToast(successMessage);
                    break;
            }
        }
    };

    // 定义控件
    Button sendVcodeButton;
    /**
     * Assigned once in initView, so onDestroy can read its timer without a null check on the
     * sender itself.
     */
    SmsCodeSender smsCodeSender;
    Button submitButton;
    Button sendImgCodeButton;
    ImageView imgCodeView;
    TextView mobileInput;
    TextView vcodeInput;
    TextView imgCodeInput;
    TextView passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);

        // 页面初始化...
        initView();
    }

    @Override
    protected void initView() {
        super.setNavTitle(R.string.nav_title_forgot_pwd);
        super.setupBackButton();

        // 设置 loading 图标
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        // 设置输入框图标
        TextView icon_mobile = (TextView) findViewById(R.id.icon_mobile);
        TextView icon_vcode = (TextView) findViewById(R.id.icon_vcode);
        TextView icon_img_code = (TextView) findViewById(R.id.icon_img_code);
        TextView icon_password = (TextView) findViewById(R.id.icon_password);

        icon_mobile.setTypeface(iconTypeface);
        icon_vcode.setTypeface(iconTypeface);
        icon_img_code.setTypeface(iconTypeface);
        icon_password.setTypeface(iconTypeface);

        // 获取文本框控件
        mobileInput = (TextView) findViewById(R.id.input_mobile);
        vcodeInput = (TextView) findViewById(R.id.input_vcode);
        imgCodeInput = (TextView) findViewById(R.id.input_img_code);
        passwordInput = (TextView) findViewById(R.id.input_password);

        // 获取按钮控件
        sendVcodeButton = (Button) findViewById(R.id.btn_send_vcode);
        submitButton = (Button) findViewById(R.id.btn_submit);

        // 发送验证码倒计时
        smsCodeSender = new SmsCodeSender();
        // Only installs the click listener; no request is made until the button is pressed.
        smsCodeSender.bindSendCodeButton();

        // 绑定图形验证码
        imgCodeView = (ImageView) findViewById(R.id.img_code);
        // Loads a captcha as soon as the screen opens, so an image is shown before the first SMS
        // request.
        refreshCaptcha();

        // 设置 重试 按钮
        sendImgCodeButton = (Button) findViewById(R.id.btn_send_img_code);
        sendImgCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshCaptcha();
            }
        });

        // 设置 提交 按钮
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 提交数据
                resetPassword();
            }
        });
    }

    /**
     * 发送消息
     * @param id id代表指定消息
     */
    private void postMessage(int id, String msg) {
        // After onDestroy the handler is null, so messages from network replies that arrive late
        // are dropped instead of throwing.
        if (this.handler != null) {
            // obtainMessage stores the id in what and the text in obj, which the handler casts
            // back to String.
            this.handler.obtainMessage(id, msg).sendToTarget();
        }
    }

    /**
     * 获取图形验证码
     *
     * 成功后直接将 bitmap 加载到布局
     */
    private void refreshCaptcha() {
        try {
            // The current time in milliseconds is appended as a t parameter, so every refresh
            // requests a distinct URL.
            HttpUtils.getJson(getApplication(), AppConfig.IMG_CODE_URL + "?t=" + System.currentTimeMillis(), new BitmapResultCallback() {
                @Override
                public void onSuccess(Object o, Call call, Response response) {
                    // The result arrives as an Object and is cast to Bitmap before going through
                    // the bitmap path, which sets the image view.
                    onBitmapSuccess((Bitmap) o, call, response);
                }

                @Override
                public void onBitmapSuccess(Bitmap bitmap, Call call, Response response) {
                    super.onBitmapSuccess(bitmap, call, response);
                    imgCodeView.setImageBitmap(bitmap);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the request land here; the exception text goes
            // straight to a toast and may be null.
            postMessage(MSG_SHOW_TOAST, e.getMessage());
        }
    }

    /**
     * 提交用户信息
     * 表单验证：不允许为空且为合法账号
     *
     * 成功后关闭当前界面 finish()
     */
    private void resetPassword() {
        final String phone = this.mobileInput.getText().toString();
        final String vcode = this.vcodeInput.getText().toString();
        final String password = this.passwordInput.getText().toString();
        String msg = null;

        // Pattern the phone number.
        Pattern p = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$");
        Matcher m = p.matcher(phone);

        // check
        if (phone.equals("")) {
            msg = "请输入您的手机号码！";
        } else if (!m.matches()) {
            msg = "手机号码格式不正确！";
        } else if (vcode.equals("")) {
            msg = "请输入验证码！";
        } else if (password.equals("")) {
            msg = "请设置登录密码！";
        } else if (password.length() < 6) {
            msg = "密码至少为6位！";
        }

        // alert
        if (msg != null) {
            this.postMessage(MSG_SHOW_TOAST, msg);
            return;
        }

        // request
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("service", "account.resetPwd");
                params.put("mobile", phone);
                params.put("code", vcode);
                params.put("password", password);
                loadingHelper.show();
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            super.onSuccess(o, call, response);
                            loadingHelper.hide();
                            // The decrypted reply is read as a JSON object with status and msg
                            // strings.
                            JSONObject json = (JSONObject) o;
                            String msg = json.getString("msg");
                            String status = json.getString("status");
                            // A missing status is treated as a data error; status n shows the
                            // server msg in a warning dialog, and any other value counts as
                            // success, showing msg and closing the screen with finish.
                            if (status != null) {
                                if (status.equals("n")) {
                                    // Warning
                                    postMessage(MSG_SHOW_ALERT, msg);
                                } else {
                                    // Success
                                    postMessage(MSG_SHOW_LONG_TOAST, msg);
                                    finish(); // 完成修改，关闭当前界面
                                }
                            } else {
                                // Error
                                postMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    loadingHelper.hide();
                    postMessage(MSG_SHOW_TOAST, e.getMessage());
                }
            }
        });
    }

    /**
     * 发送验证码类
     *
     */
    public class SmsCodeSender {

        /**
         * Filled from the inputs on each click and read by the posted runnable, which runs later
         * on the main thread.
         */
        String phone;
        String imgCode;
        Matcher phoneMatcher;
        Timer timer;
        /**
         * Seconds left on the lock; counted down by the timer and set back to 60 when it reaches
         * zero, so the next send starts a fresh minute.
         */
        Integer countdown = 60;

        /**
         * 绑定点击事件和执行程序
         */
        public void bindSendCodeButton() {

            sendVcodeButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    // 初始化接受到的数据
                    phone = mobileInput.getText().toString();
                    imgCode = imgCodeInput.getText().toString();
                    phoneMatcher = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$").matcher(phone);

                    // check
                    if (phone.equals("")) {
                        postMessage(MSG_SHOW_TOAST, "请输入您的手机号码！");
                    } else if (!phoneMatcher.matches()) {
                        postMessage(MSG_SHOW_TOAST, "手机号码格式不正确！");
                    } else if (imgCode.equals("")) {
                        postMessage(MSG_SHOW_TOAST, "请输入图形验证码！");
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, Object> params = new HashMap<>();
                                params.put("service", "common.smsCaptchaWithImageCaptcha");
                                params.put("mobile", phone);
                                params.put("img_code", imgCode);
                                // 发送
                                loadingHelper.show();
                                try {
                                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                                        @Override
                                        public void onSuccess(Object o, Call call, Response response) {
                                            super.onSuccess(o, call, response);
                                            loadingHelper.hide();
                                            // 重新绑定图形验证码，不论成功还是失败
                                            refreshCaptcha();
                                            JSONObject json = (JSONObject) o;
                                            String msg = json.getString("msg");
                                            // Same status rules as the reset reply: null gives a
                                            // data error and n a warning dialog; any other value
                                            // starts the countdown and shows msg.
                                            if (json.getString("status") != null) {
                                                if (json.get("status").equals("n")) {
                                                    // warning
                                                    postMessage(MSG_SHOW_ALERT, msg);
                                                } else {
                                                    // success
                                                    startCountdown();
                                                    postMessage(MSG_SHOW_LONG_TOAST, msg);
                                                }
                                            } else {
                                                // error
                                                postMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    loadingHelper.hide();
                                    // error
                                    postMessage(MSG_SHOW_TOAST, e.getMessage());
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * 开始倒计时并修改按钮状态
         */
        private void startCountdown() {
            // 修改按钮
            sendVcodeButton.setEnabled(false); // 不可以点
            // Submit is enabled here and nowhere else in this class, so in the shown code it opens
            // only after a successful send.
            sendVcodeButton.setTextColor(getResources().getColor(R.color.gray)); // 设置字体颜色

            // 设置 提交 按钮
            submitButton.setEnabled(true); // 放开
            submitButton.setAlpha(1f); // 透明度

            // 设置倒计时
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Timer ticks run on a background thread, so each tick is moved to the UI
                    // thread; this also keeps every change to countdown on one thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            countdown--;
                            sendVcodeButton.setText(countdown + "秒");
                            // Starting at 60, the first tick shows 59 and the 60th tick reaches 0,
                            // about sixty seconds after the send; that tick resets the count,
                            // stops the timer and restores the button's text, color and enabled
                            // state.
                            if (countdown <= 0) {
                                // 重置倒计时时间为 60
                                countdown = 60;
                                // 取消倒计时
                                timer.cancel();
                                // 还原按钮
                                sendVcodeButton.setEnabled(true);
                                sendVcodeButton.setText(R.string.login_btn_vcode);
                                sendVcodeButton.setTextColor(getResources().getColor(R.color.color_primary));
                            }
                        }
                    });
                }
            }, 1000L, 1000L); // 1秒
        }
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages and runnables, including a request not yet started, then stops the
        // countdown timer so it no longer touches the views.
        handler.removeCallbacksAndMessages(null);
        if (smsCodeSender.timer != null) {
            smsCodeSender.timer.cancel();
        }
        loadingHelper.hide();
        super.onDestroy();
        // Nulling after removal makes postMessage calls from replies arriving later do nothing.
        handler = null;
    }
}
