/*
 * Runs a phone-number login screen with two panels that swap places: one logs in with an SMS code,
 * the other with a password. Click handlers check the input on the UI thread. They then post the
 * request to messageHandler and send it with HttpUtils.postJson. Each JSON reply becomes a toast,
 * an alert or a finished activity, and every message goes back through the same handler via
 * showMessage. An SMS code can only be requested with an image captcha loaded by refreshCaptcha,
 * and a successful request starts a 60-second Timer countdown that onDestroy cancels.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

/**
 * Uses inherited members (messageHelper, loadingHelper, the MSG_SHOW_TOAST, MSG_SHOW_LONG_TOAST
 * and MSG_SHOW_ALERT codes, navigateTo, navigateWithData, startServiceChat), so it only works
 * inside that base class.
 */
public class LoginActivity extends BaseActivity {

    /**
     * The same object as this, kept in a field so anonymous listeners and callbacks can pass the
     * activity where a Context is needed.
     */
    private final Context context = this;
    /**
     * Shares msg.what values with the codes 800 (error), 801 (dialog), 802 (success), so
     * any new code must not reuse these numbers.
     */
    private static final int MSG_SHOW_DIALOG = 808;

    /**
     * Every view field is bound in initView and stays null until then, so no listener, handler
     * case or callback may touch these views before initView has run.
     */
    LinearLayout pwdLoginLayout;
    LinearLayout vcodeLoginLayout;
    TextView mobileInput;
    TextView vcodeInput;
    TextView passwordInput;
    TextView mobilePwdInput;
    TextView imgCodeInput;
    Button sendVcodeBtn;
    /**
     * Created in initView and read again in onDestroy for its timer, so onDestroy depends on
     * initView having run.
     */
    SmsCodeSender smsCodeSender;
    Button loginBtn;
    Button loginPwdBtn;
    Button loginWithVcodeBtn;
    Button loginWithPwdBtn;
    Button navRightBtn;
    Button forgotPwdBtn;
    ImageView captchaImage;
    Button sendImgCodeBtn;

     /**
     * 消息处理
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String responseText;

            // The no-argument Handler is created while the activity is built, which ties it to the
            // main thread's looper, so every case below runs where views and dialogs may be
            // touched.
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    responseText = (String) msg.obj;
                    messageHelper.showToast(responseText);
                    break;
                case MSG_SHOW_LONG_TOAST:
                    responseText = (String) msg.obj;
                    messageHelper.showImageToast(responseText);
                    break;
                case MSG_SHOW_ALERT:
                    responseText = (String) msg.obj;
                    // Skips the dialog once the activity is finishing, so no dialog is attached to
                    // a window that is closing.
                    if ( !isFinishing() ) {
                        messageHelper.showWarningDialog(context, responseText);
                    }
                    break;
                // Unlike the plain alert, this dialog's positive button opens customer-service
                // chat through startServiceChat, and the negative button just closes the dialog.
                case MSG_SHOW_DIALOG:
                    responseText = (String) msg.obj;
                    if ( !isFinishing() ) {
                        new MaterialDialog.Builder(context)
                                .title(R.string.dialog_title_warning)
                                .content(responseText)
                                .positiveText("联系客服MM")
                                .negativeText("算了")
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
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshData is empty in this class, so resuming adds nothing beyond the base-class work.
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the slide animations for the window change that follows the pause, such as this
        // screen closing or another opening over it.
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom);
    }

    @Override
    protected void initView() {
        // Must come first: every findViewById below returns null until this layout has been
        // inflated.
        setContentView(R.layout.activity_login);

        super.setNavTitle(R.string.app_name);
        super.setupBackButton();

        loadingHelper.setLayout((RelativeLayout)findViewById(R.id.layout_loading));

        Button backBtn = (Button) findViewById(R.id.nav_top_back_btn);
        backBtn.setText(R.string.icon_close);

        pwdLoginLayout = (LinearLayout)findViewById(R.id.layout_login_with_pwd);
        vcodeLoginLayout = (LinearLayout) findViewById(R.id.layout_login_with_vcode);
        mobileInput = (TextView) findViewById(R.id.input_mobile);
        vcodeInput = (TextView) findViewById(R.id.input_vcode);
        mobilePwdInput = (TextView) findViewById(R.id.input_mobile_pwd);
        passwordInput = (TextView)findViewById(R.id.input_password_pwd);
        imgCodeInput = (TextView)findViewById(R.id.input_img_code);
        sendVcodeBtn = (Button)findViewById(R.id.btn_send_vcode);
        loginBtn = (Button)findViewById(R.id.btn_login);
        loginPwdBtn = (Button)findViewById(R.id.btn_login_pwd);
        forgotPwdBtn = (Button)findViewById(R.id.btn_forgot_pwd);

        // 请求短信验证码
        smsCodeSender = new SmsCodeSender();
        // Despite its name, this only installs the click listener on sendVcodeBtn; nothing is sent
        // to the server until that button is pressed.
        smsCodeSender.requestSmsCode();

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithCode();
            }
        });

        // 更换手机号提示
        navRightBtn = (Button) findViewById(R.id.nav_right_btn);
        navRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built directly rather than through messageHandler because click listeners
                // already run on the UI thread.
                new MaterialDialog.Builder(context)
                        .title(R.string.dialog_title_warning)
                        .content("如果您之前的账户手机号码停用，可联系在线客服帮您更换手机号！")
                        .positiveText("联系客服MM")
                        .negativeText("算了")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                startServiceChat();
                            }
                        })
                        .show();
            }
        });

        // 借款协议
        Button protocolBtn = (Button) findViewById(R.id.btn_protocol);
        protocolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the title as a string-resource id, together with the protocol URL, to
                // WebviewActivity.
                JSONObject params = new JSONObject();
                params.put("title", R.string.borrow_protocol_title);
                params.put("url", AppConfig.PROTOCOL_URL);
                navigateWithData(WebviewActivity.class, params);
            }
        });

        captchaImage = (ImageView) findViewById(R.id.img_code);
        // Loads the first captcha as soon as its image view is bound; sendImgCodeBtn reloads it
        // whenever the user asks.
        refreshCaptcha();

        sendImgCodeBtn = (Button)findViewById(R.id.btn_send_img_code);
        sendImgCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });

        // 验证码登录
        findViewById(R.id.btn_login_with_vcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one panel shows at a time. Each login path reads its own inputs:
                // mobileInput and vcodeInput for the code panel, mobilePwdInput and passwordInput
                // for the password panel.
                pwdLoginLayout.setVisibility(View.GONE);
                vcodeLoginLayout.setVisibility(View.VISIBLE);
            }
        });

        // 密码登录
        findViewById(R.id.btn_login_with_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vcodeLoginLayout.setVisibility(View.GONE);
                pwdLoginLayout.setVisibility(View.VISIBLE);
            }
        });

        // 密码登录
        loginPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithPassword();
            }
        });

        // 忘记密码
        forgotPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(ForgotPwdActivity.class);
            }
        });
    }

    @Override
    protected void refreshData() {
    }

    /**
     * Callers on any thread reach the handler's thread this way. The null check drops the message
     * once onDestroy has cleared messageHandler.
     */
    private void showMessage(int messageType, String message) {
        if ( messageHandler != null ) {
            messageHandler.obtainMessage(messageType, message).sendToTarget();
        }
    }

    /**
     * A non-static inner class, so it reads the activity's views, helpers and handler directly.
     * countdownSeconds holds the seconds left and goes back to 60 after each full countdown.
     */
    public class SmsCodeSender  {
        Integer countdownSeconds = 60;
        String mobile;
        String imgCode;
        Timer timer;

        Matcher mobileMatcher;

        public void requestSmsCode() {
            sendVcodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both values are saved in fields at click time, and the posted Runnable later
                    // sends whatever those fields hold.
                    mobile = mobileInput.getText().toString();
                    imgCode = imgCodeInput.getText().toString();

                    // Accepts exactly 11 digits that start with 1 followed by one of the listed
                    // digits. For example, 13812345678 matches, while 1381234567 (10 digits) and
                    // 12812345678 (second digit 2) fail.
                    mobileMatcher = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$").matcher(mobile);
                    // The checks run in order, so an empty number gets its own prompt rather than
                    // the format error, and the image code is only checked once the number is
                    // valid.
                    if (mobile.equals("")) {
                        showMessage(MSG_SHOW_TOAST, "请输入您的手机号码！");
                    } else if (!mobileMatcher.matches()) {
                        showMessage(MSG_SHOW_TOAST, "手机号码格式不正确！");
                    } else if (imgCode.equals("")) {
                        showMessage(MSG_SHOW_TOAST, "请输入图形验证码！");
                    } else {
                        // Posting defers the request to the handler's main-thread queue, where
                        // loadingHelper.show can safely change the loading layout.
                        messageHandler.post(new Runnable() {
                            public void run() {
                                Map<String, Object> params = new HashMap<>();
                                params.put("service", "common.smsCaptchaWithImageCaptcha");
                                params.put("mobile", mobile);
                                params.put("img_code", imgCode);
                                loadingHelper.show();

                                try {
                                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                                        @Override
                                        public void onSuccess(Object response, Call call, Response rawResponse) {
                                            super.onSuccess(response, call, rawResponse);
                                            loadingHelper.hide();
                                            // Runs whatever the status turns out to be, so the
                                            // user sees a new image after every attempt.
                                            refreshCaptcha(); // 请求之后重新刷新验证码
                                            JSONObject json = (JSONObject) response;
                                            String msg = json.getString("msg");
                                            String status = json.getString("status");

                                            // A null status gives the generic retry toast, "n"
                                            // gives an alert with the server's msg, and any other
                                            // value counts as success. For example, status "y"
                                            // starts the countdown and shows msg as an image
                                            // toast.
                                            if (status != null) {
                                                if (json.get("status").equals("n")) {
                                                    showMessage(MSG_SHOW_ALERT, msg);
                                                } else {
                                                    // 开始倒计时
                                                    startCountdown();
                                                    showMessage(MSG_SHOW_LONG_TOAST, msg);
                                                }
                                            } else {
                                                showMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                                            }

                                        }
                                    });
                                } catch (Exception e) {
                                    // Only exceptions thrown while postJson is called land here.
                                    // The loading layout is hidden again so it does not stay on
                                    // screen, and the exception text is shown as a toast.
                                    loadingHelper.hide();
                                    LogUtils.e(e.getMessage());
                                    showMessage(MSG_SHOW_TOAST, e.getMessage());
                                }
                            }
                        });
                    }
                }
            });
        }

        private void startCountdown() {
            // Stops new sends while the countdown runs. This is the only place in this class that
            // enables and fully shows loginBtn.
            sendVcodeBtn.setEnabled(false);
            sendVcodeBtn.setTextColor(getResources().getColor(R.color.gray));
            loginBtn.setEnabled(true);
            loginBtn.setAlpha(1);
            timer = new Timer();
            // First tick after one second, then one every second. Each new Timer is cancelled at
            // zero or in onDestroy.
            timer.schedule(new CountdownTask(), 1000, 1000);
        }

        public class CountdownTask extends TimerTask {
            public void run() {
                // TimerTask runs on the Timer's own thread, so the tick moves to the UI thread
                // before changing the button or countdownSeconds.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Starting from 60, the first tick shows "59秒" and the sixtieth reaches 0.
                        // At 0 the text is replaced at once by the normal button label.
                        countdownSeconds--;
                        sendVcodeBtn.setText(countdownSeconds + "秒");
                        if ( countdownSeconds <= 0 ) {
                            // The reset comes before the cancel so the next startCountdown counts
                            // from 60 again. A cancelled Timer cannot be reused, so startCountdown
                            // always makes a new one.
                            countdownSeconds = 60;
                            timer.cancel();
                            sendVcodeBtn.setEnabled(true);
                            sendVcodeBtn.setText(R.string.login_btn_vcode);
                            sendVcodeBtn.setTextColor(getResources().getColor(R.color.color_primary));
                        }
                    }
                });
            }
        }

    }

    /**
     * Uses the same validation order as the SMS request, but reads the typed code instead of the
     * image code. On success it closes the activity.
     */
    public void loginWithCode() {
        final String mobile = mobileInput.getText().toString();
        final String code = vcodeInput.getText().toString();

        Matcher mobileMatcher = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$").matcher(mobile);
        if (mobile.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您的手机号码！");
        } else if (!mobileMatcher.matches()) {
            showMessage(MSG_SHOW_TOAST, "手机号码格式不正确！");
        } else if (code.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入验证码！");
        } else {
            messageHandler.post(new Runnable() {
                public void run() {
                    loadingHelper.show();

                    // getString returns null when no device_token is stored, and that null is put
                    // into the request map as is.
                    SharedPreferences settings = context.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
                    Map<String, Object> params = new HashMap<>();
                    params.put("service", "account.login");
                    params.put("mobile", mobile);
                    params.put("code", code);
                    params.put("device_token", settings.getString("device_token", null));

                    try {
                        HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                            @Override
                            public void onSuccess(Object response, Call call, Response rawResponse) {
                                super.onSuccess(response, call, rawResponse);
                                loadingHelper.hide();
                                JSONObject json = (JSONObject) response;
                                String msg = json.getString("msg");
                                String status = json.getString("status");

                                if (status != null) {
                                    // Same three-way status rule as the SMS request: null gives a
                                    // retry toast, "n" gives an alert, and anything else is a
                                    // successful login.
                                    if (status.equals("n")) {
                                        showMessage(MSG_SHOW_ALERT, msg);
                                    } else {
                                        showMessage(MSG_SHOW_LONG_TOAST, msg); // 登录成功后，即跳转
                                        // Returns the intent this screen was started with, marked
                                        // RESULT_OK, so a caller that started it for a result
                                        // learns the login succeeded. finish then closes the
                                        // screen.
                                        setResult(RESULT_OK, getIntent());
                                        finish();
                                    }
                                } else {
                                    showMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                                }
                            }
                        });
                    } catch (Exception e) {
                        loadingHelper.hide();
                        LogUtils.e(e.getMessage());
                        showMessage(MSG_SHOW_TOAST, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Mirrors loginWithCode, but reads the password panel's inputs and calls the
     * account.loginWithPwd service with a password instead of a code.
     */
    private void loginWithPassword() {
        final String mobile = mobilePwdInput.getText().toString();
        final String password = passwordInput.getText().toString();

        Matcher mobileMatcher = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$").matcher(mobile);
        if (mobile.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您的手机号码！");
        } else if (!mobileMatcher.matches()) {
            showMessage(MSG_SHOW_TOAST, "手机号码格式不正确！");
        } else if (password.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入登录密码！");
        } else {
            messageHandler.post(new Runnable() {
                public void run() {
                    loadingHelper.show();

                    SharedPreferences settings = context.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
                    Map<String, Object> params = new HashMap<>();
                    params.put("service", "account.loginWithPwd");
                    params.put("mobile", mobile);
                    params.put("password", password);
                    params.put("device_token", settings.getString("device_token", null));

                    try {
                        HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                            @Override
                            public void onSuccess(Object response, Call call, Response rawResponse) {
                                super.onSuccess(response, call, rawResponse);
                                loadingHelper.hide();
                                JSONObject json = (JSONObject) response;
                                String msg = json.getString("msg");
                                String status = json.getString("status");

                                if (status != null) {
                                    if (status.equals("n")) {
                                        showMessage(MSG_SHOW_ALERT, msg);
                                    } else {
                                        showMessage(MSG_SHOW_LONG_TOAST, msg); // 登录成功后，即跳转
                                        setResult(RESULT_OK, getIntent());
                                        finish();
                                    }
                                } else {
                                    showMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                                }
                            }
                        });
                    } catch (Exception e) {
                        loadingHelper.hide();
                        LogUtils.e(e.getMessage());
                        showMessage(MSG_SHOW_TOAST, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 刷新图形验证码
     */
    private void refreshCaptcha() {
        try {
            // Adding the current time as the t parameter gives each request a different URL, so an
            // earlier captcha image is not served again from a cache.
            HttpUtils.getJson(getApplication(), AppConfig.IMG_CODE_URL + "?t=" + System.currentTimeMillis(),
                    new BitmapResultCallback() {
                        @Override
                        public void onSuccess(Object response, Call call, Response rawResponse) {
                            // The response arrives as a plain Object; it is cast to Bitmap and
                            // handed to onBitmapSuccess, which puts the image in the view.
                            onBitmapSuccess((Bitmap) response, call, rawResponse);
                        }

                        @Override
                        public void onBitmapSuccess(Bitmap bitMap, Call call, Response rawResponse) {
                            super.onBitmapSuccess(bitMap, call, rawResponse);
                            captchaImage.setImageBitmap(bitMap);
                        }
                    });
        } catch (Exception e) {
            // Only exceptions thrown while getJson is being called reach here, and they appear as
            // a toast through the handler.
            showMessage(MSG_SHOW_TOAST, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Queued toasts, dialogs and posted requests are dropped first, so none runs against a
        // destroyed activity. The countdown is stopped next so its ticks stop changing the button.
        messageHandler.removeCallbacksAndMessages(null);
        if (smsCodeSender.timer != null) {
            smsCodeSender.timer.cancel();
        }
        loadingHelper.hide();
        super.onDestroy();
        // Cleared after super.onDestroy, so any later showMessage call does nothing because of its
        // null check.
        messageHandler = null;
    }
}
