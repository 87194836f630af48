/*
 * Shows a confirmation screen for withdrawing the invite bonus. onCreate reads the balance, fee
 * and bank card from the launching intent's "data" map, fills the read-only fields, and wires up a
 * close button and a confirm button. Confirm posts an "invite.bonusWithdraw" request while the
 * loading overlay is shown. The reply is turned into a handler message, and the handler shows a
 * toast, a warning dialog or an image toast. onDestroy clears pending messages and nulls the
 * handler, after which postMessage does nothing.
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

public class MyInviteBonusWithdrawActivity extends Activity {
    /**
     * Codes for the handler: MSG_ERROR shows a plain toast, MSG_DIALOG a warning dialog and
     * MSG_SUCCESS an image toast, each with its String text in obj.
     */
    public static final int MSG_ERROR = 800;
    public static final int MSG_DIALOG = 801;
    public static final int MSG_SUCCESS = 802;
    // 界面上的控件
    Button confirmButton;
    Button closeButton;
    TextView withdrawAmountView;
    EditText bankCardInput;
    EditText feeInput;
    EditText arrivalAmountInput;

    protected Typeface typeface;
    protected DecimalFormat amountFormat;
    private ToastUtils messageHelper;
    private LoadingOverlay loadingHelper;

    // 当前环境
    private final Context activityContext = this;

    // 参数
    Double bonusBalance = 0.0;
    /**
     * fee is subtracted from bonusBalance for the arrival amount; bankNo and bankName only feed
     * the card field's hint.
     */
    Double fee = 0.0;
    String bankNo = "";
    String bankName = "";

    // 控制线程
    private Handler handler = new Handler() {
        // Built with the no-argument Handler constructor during field initialisation, so this runs
        // on the looper of the thread that constructed the activity, whichever thread calls
        // postMessage.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ERROR:
                    String errText = (String) msg.obj;
                    messageHelper.showToast(errText);
                    break;
                case MSG_DIALOG:
                    String cError = (String) msg.obj;

                    // The dialog is built on activityContext, so it is skipped once the activity
                    // is finishing.
                    if (!MyInviteBonusWithdrawActivity.this.isFinishing()) {
                        messageHelper.showWarningDialog(activityContext, cError);
                    }
                    break;
                case MSG_SUCCESS:
                    String sText = (String) msg.obj;
                    messageHelper.showImageToast(sText);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        typeface = AppConfig.loadTypeface(getAssets(), "fonts/iconfont.ttf");

        setContentView(R.layout.activity_my_invite_bonus_withdraw);

        // 实例化对话框构造
        messageHelper = ToastUtils.getInstance();
        // The shared helper gets the application context for toasts, while the handler passes
        // activityContext explicitly for dialogs.
        messageHelper.context = this.getApplicationContext();

        // 实例化我的动画
        loadingHelper = LoadingOverlay.getInstance();
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        amountFormat = AppConfig.createDecimalFormat();

        // 获取参数
        HashMap<String, Object> data = (HashMap<String, Object>) getIntent().getExtras().get("data");
        // Precondition: the extras hold a "data" HashMap with bonus_balance, fee, bank_no and
        // bank_name. A missing key fails at toString(), and a balance or fee that is not a decimal
        // string makes Double.valueOf throw NumberFormatException.
        bonusBalance = Double.valueOf(data.get("bonus_balance").toString());
        fee = Double.valueOf(data.get("fee").toString());
        bankNo = data.get("bank_no").toString();
        bankName = data.get("bank_name").toString();

        // 初始化控件引用
        bankCardInput = (EditText)findViewById(R.id.input_bank_card);
        withdrawAmountView = (TextView)findViewById(R.id.txt_withdraw_amount);
        feeInput = (EditText)findViewById(R.id.input_fee);
        arrivalAmountInput = (EditText)findViewById(R.id.input_arrival_amount);
        confirmButton = (Button)findViewById(R.id.btn_confirm);
        closeButton = (Button)findViewById(R.id.btn_dialog_close);

        closeButton.setTypeface(typeface);
        bankCardInput.setHint(bankNo+"（"+bankName+"）");
        withdrawAmountView.setText("¥"+amountFormat.format(bonusBalance));
        feeInput.setText("¥"+amountFormat.format(fee));
        // The arrival amount is balance minus fee, shown as computed. For example, a balance of
        // 100.0 and a fee of 2.0 display 98.0 through amountFormat.
        arrivalAmountInput.setText("¥"+amountFormat.format(bonusBalance-fee));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyInviteBonusWithdrawActivity.this.finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,Object> reqParams = new HashMap<String,Object>();
                reqParams.put("service","invite.bonusWithdraw");

                // 开片动画
                MyInviteBonusWithdrawActivity.this.loadingHelper.show();

                // 开始请求
                try {
                    HttpUtils.postJson(getApplication(), reqParams, new JsonDecryptCallback(MyInviteBonusWithdrawActivity.this.activityContext) {
                        @Override
                        public void onSuccess(Object result, Call call, Response response) {
                            super.onSuccess(result, call, response);
                            MyInviteBonusWithdrawActivity.this.loadingHelper.hide();

                            // A non-null status of "n" shows the server's msg in a dialog. Any
                            // other non-null status queues msg as an image toast and closes the
                            // screen. A null status falls back to a generic error toast.
                            JSONObject responseData = (JSONObject) result;
                            String message = responseData.getString("msg");
                            if (responseData.getString("status") != null) {
                                if (responseData.get("status").equals("n")) {
                                    postMessage(MSG_DIALOG, message);
                                } else {
                                    postMessage(MSG_SUCCESS, message);
                                    MyInviteBonusWithdrawActivity.this.finish();
                                }
                            } else {
                                MyInviteBonusWithdrawActivity.this.postMessage(MyInviteBonusWithdrawActivity.MSG_ERROR, "数据错误，请重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Handles an exception thrown while issuing the request: it hides the overlay
                    // and toasts the exception's message.
                    MyInviteBonusWithdrawActivity.this.loadingHelper.hide();
                    MyInviteBonusWithdrawActivity.this.postMessage(MyInviteBonusWithdrawActivity.MSG_ERROR, e.getMessage());
                }
            }
        });
    }

    private void postMessage(int msgId, String msg) {
        if (handler != null) {
            handler.obtainMessage(msgId, msg).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Messages are removed first and the handler is nulled last, so a reply arriving after
        // destruction reaches postMessage and is dropped.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
}
