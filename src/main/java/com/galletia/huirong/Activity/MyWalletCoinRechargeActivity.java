/*
 * Shows a coin-recharge dialog for the price, coin count and bank details passed in the launching
 * intent's "data" map, and runs a two-step payment against the "props.coinRecharge" service.
 * Pressing the send-code button posts just the amount; a successful reply supplies a business_no,
 * which is stored on the activity, and the button then counts down 60 seconds. Pressing pay needs
 * that stored business_no and a typed code, and posts both with the amount; on success it plays a
 * coin sound, shows an image toast and finishes. Results reach the screen through postMessage and
 * the handler, and onDestroy clears both the handler and the countdown timer.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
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

public class MyWalletCoinRechargeActivity extends Activity {
    /**
     * These codes match BaseActivity's MSG_SHOW_TOAST, MSG_SHOW_ALERT and MSG_SHOW_LONG_TOAST,
     * which MyWalletLogsActivity's handler switches on.
     */
    public static final int MSG_TOAST = 800;
    public static final int MSG_DIALOG = 801;
    /**
     * Used both for a sent code and for a completed payment; the handler shows it as an image
     * toast.
     */
    public static final int MSG_SUCCESS = 802;

    Button sendVcodeButton;
    VcodeSender vc;
    EditText bankCardInput;
    EditText bankMobileInput;
    EditText vcodeInput;
    TextView coinNumberText;
    TextView priceText;
    Button payButton;
    Button closeButton;

    private ToastUtils messageHelper;
    private LoadingOverlay loadingHelper;

    protected DecimalFormat priceFormat;
    /**
     * Price from the intent's "coinPrice"; the send-code button refuses to request a code while
     * this is zero or negative.
     */
    Double amount = 0.0;
    Integer coinNumber = 0;
    String bankNo = "";
    String bankMobile = "";
    String bankName = "";

    /**
     * Empty until a code request succeeds; the pay button checks for the empty string to insist
     * that a code is fetched first.
     */
    String businessNo = "";

    protected Typeface iconFont;
    MediaPlayer player;

    /**
     * Kept because inside the anonymous listeners and callbacks `this` is not the activity, and
     * both JsonDecryptCallback and the warning dialog are given an activity context.
     */
    private final Context activityContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // load icon fonts
        iconFont = AppConfig.loadTypeface(getAssets(),"fonts/iconfont.ttf");

        // load layout
        this.setContentView(R.layout.activity_my_wallet_coin_recharge);

        // helpers
        messageHelper = ToastUtils.getInstance();
        // The shared instance's context is replaced on every create with the application context,
        // while warning dialogs are given the activity context separately.
        messageHelper.context = getApplicationContext();
        loadingHelper = LoadingOverlay.getInstance();
        // The shared overlay is rebound to this activity's loading layout, which has to happen
        // before any show() call below.
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        priceFormat = AppConfig.createDecimalFormat();

        // Each of the five keys must be present, or onCreate throws; values go through toString so
        // numbers and strings both parse, e.g. a coinPrice of "12.5" gives amount 12.5.
        HashMap<String, Object> paymentDetails = (HashMap<String, Object>) getIntent().getExtras().get("data");

        amount = Double.valueOf(paymentDetails.get("coinPrice").toString());
        coinNumber = Integer.valueOf(paymentDetails.get("coinNumber").toString());
        bankNo = paymentDetails.get("bankNo").toString();
        bankMobile = paymentDetails.get("bankMobile").toString();
        bankName = paymentDetails.get("bankName").toString();

        sendVcodeButton = (Button) findViewById(R.id.btn_send_vcode);
        bankCardInput = (EditText) findViewById(R.id.input_bank_card);
        bankMobileInput = (EditText) findViewById(R.id.input_bank_mobile);
        vcodeInput = (EditText) findViewById(R.id.input_vcode);
        coinNumberText = (TextView) findViewById(R.id.txt_coin_number);
        priceText = (TextView) findViewById(R.id.txt_coin_price);
        payButton = (Button) findViewById(R.id.btn_pay);
        closeButton = (Button) findViewById(R.id.btn_dialog_close);
        closeButton.setTypeface(iconFont);

        priceText.setText( "¥" + priceFormat.format(amount) );
        bankCardInput.setHint(bankNo + "（" + bankName + "）" );
        bankMobileInput.setHint(bankMobile);
        coinNumberText.setText("支付成功后，您将获得" + coinNumber + "芝麻币");

        // setup vcode sender
        vc = new VcodeSender();
        // Installed after sendVcodeButton is found, because VcodeSender reads that outer field
        // when it sets the listener.
        vc.setupSendButton();

        // setup various buttons' callback
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The business_no check comes first, so with neither a code request nor a typed
                // code the user is told to fetch a code before being asked to type one.
                if (businessNo.equals("")) {
                    postMessage(MSG_TOAST, "请先获取验证码！");
                } else if (vcodeInput.getText().toString().equals("")) {
                    postMessage(MSG_TOAST, "请输入验证码！");
                } else {
                    Map<String, Object> params = new HashMap<>();
                    // Same service as the code request; this request differs from it only by
                    // adding sms_code and business_no.
                    params.put("service", "props.coinRecharge");
                    params.put("amount", amount);
                    params.put("sms_code", vcodeInput.getText());
                    params.put("business_no", businessNo);

                    // The overlay is hidden again in onSuccess or in the catch below, and also in
                    // onDestroy.
                    loadingHelper.show();
                    try {
                        HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(activityContext) {
                            @Override
                            public void onSuccess(Object data, Call call, Response response) {
                                super.onSuccess(data, call, response);

                                loadingHelper.hide();

                                JSONObject rs = (JSONObject) data;
                                String msg = rs.getString("msg");

                                // A status of "n" is a failure shown as a dialog, any other
                                // non-null status counts as success, and a missing status gives a
                                // generic retry toast.
                                if (rs.getString("status") != null) {
                                    if ((rs.get("status")).equals("n")) {
                                        postMessage(MSG_DIALOG, msg);
                                    } else {
                                        playCoinSound();
                                        postMessage(MSG_SUCCESS, msg);
                                        // The success message is queued before finish() so that it
                                        // is posted while the handler is still set.
                                        finish();
                                    }
                                } else {
                                    postMessage(MSG_TOAST, "数据错误，请重试！");
                                }
                            }
                        });
                    } catch (Exception ex) {
                        loadingHelper.hide();
                        postMessage(MSG_TOAST, ex.getMessage());
                    }
                }
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TOAST: {
                    String message = (String) msg.obj;
                    messageHelper.showToast(message);

                    break;
                }
                case MSG_DIALOG: {
                    String message = (String) msg.obj;
                    // Skipped once the activity is finishing, since a dialog needs a live activity
                    // window.
                    if (!isFinishing())
                        messageHelper.showWarningDialog(activityContext, message);

                    break;
                }
                case MSG_SUCCESS: {
                    String message = (String) msg.obj;
                    messageHelper.showImageToast(message);

                    break;
                }
            }
        }
    };

    /**
     * The handler is set to null at the end of onDestroy, so messages from late callbacks are
     * dropped here.
     */
    private void postMessage(int what, String text) {
        if (handler != null) {
            handler.obtainMessage(what, text).sendToTarget();
        }
    }

    /**
     * Inner class that reads and writes the outer activity's sendVcodeButton, amount and
     * businessNo.
     */
    public class VcodeSender {
        Timer countdownTimer;
        /**
         * Seconds shown on the button; it drops by one per tick and is reset to 60 when it reaches
         * zero, ready for the next countdown.
         */
        Integer secondsLeft = 60;

        public VcodeSender() {
        }

        public void setupSendButton() {
            sendVcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (amount <= 0) {
                        postMessage(MSG_TOAST, "请选择要充值的金额！");
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        params.put("service", "props.coinRecharge");
                        params.put("amount", amount);

                        loadingHelper.show();
                        try {
                            HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(activityContext) {
                                @Override
                                public void onSuccess(Object data, Call call, Response response) {
                                    super.onSuccess(data, call, response);

                                    loadingHelper.hide();

                                    JSONObject rs = (JSONObject) data;
                                    String msg = rs.getString("msg");

                                    if (rs.getString("status") != null) {
                                        if ((rs.get("status")).equals("n")) {
                                            postMessage(MSG_DIALOG, msg);
                                        } else {
                                            JSONObject responseData = rs.getJSONObject("data");
                                            // Stores the id the pay step requires; a later code
                                            // request overwrites it with the new one.
                                            businessNo = responseData.getString("business_no");
                                            // Disables the send button, so no second code request
                                            // can start until the countdown ends.
                                            startCountdown();

                                            postMessage(MSG_SUCCESS, msg);
                                        }
                                    } else {
                                        postMessage(MSG_TOAST, "数据错误，请重试！");
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            loadingHelper.hide();

                            postMessage(MSG_TOAST, ex.getMessage());
                        }
                    }
                }
            });
        }

        private void startCountdown() {
            sendVcodeButton.setEnabled(false);
            sendVcodeButton.setTextColor(getResources().getColor(R.color.gray));

            countdownTimer = new Timer();
            // First tick after one second, then one per second: the button reads "59秒", "58秒" and
            // so on, and after 60 ticks it is re-enabled with its original text.
            countdownTimer.schedule(new CountdownTask(), 1000, 1000);
        }

        public class CountdownTask extends TimerTask {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {  // TimerTask 是个线程,要操作UI 必须要加到UI线程里
                    @Override
                    public void run() {
                        secondsLeft--;
                        sendVcodeButton.setText(secondsLeft + "秒");
                        if (secondsLeft <= 0) {
                            secondsLeft = 60;
                            // Stops further ticks; startCountdown creates a fresh Timer each time,
                            // since a cancelled Timer cannot be scheduled again.
                            countdownTimer.cancel();
                            sendVcodeButton.setEnabled(true);
                            sendVcodeButton.setText(R.string.login_btn_vcode);
                            sendVcodeButton.setTextColor(getResources().getColor(R.color.color_primary));
                        }
                    }
                });
            }
        }
    }

    /**
     * A new player is created on each call and released in its completion listener; it is built
     * from the application context, and the caller finishes the activity right after starting it.
     */
    public void playCoinSound() {
        player = MediaPlayer.create(this.getApplicationContext(), R.raw.coin);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped and the timer is cancelled so that no tick touches views
        // after destruction; the handler is nulled last so that postMessage becomes a no-op.
        handler.removeCallbacksAndMessages(null);
        if (vc.countdownTimer != null) {
            vc.countdownTimer.cancel();
        }
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
}
