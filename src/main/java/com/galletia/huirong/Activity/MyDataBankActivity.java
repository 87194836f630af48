/*
 * Shows the user's bound bank card and lets them unbind it. Every time the screen resumes,
 * refreshData posts a runnable to the handler that requests "account.myBankcardBF" and fills in
 * the bank name, card number, logo and card and button colours from the reply. Tapping the submit
 * button posts MSG_UNBIND_CARD, and the handler answers with a confirmation dialog whose positive
 * button requests "account.bankcardUnbindBF" and closes the screen on status "y". All toasts,
 * alerts and the dialog go through postMessage into the handler, which onDestroy empties and then
 * sets to null.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

public class MyDataBankActivity extends BaseActivity {
    // -----------------------------------------------------------------------------------------------------------------
    // 常量与变量
    TextView tvBankName;
    TextView tvBankNo;
    ImageView ivBankLogo;
    Button btnSubmit;
    RelativeLayout layoutBankCard;

    /**
     * Handler code for the unbind confirmation; it must differ from the MSG_SHOW_* codes handled
     * in the same switch, or one case would shadow the other.
     */
    public static final int MSG_UNBIND_CARD = 815;
    // 类成员变量
    private final Context context = this;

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
                    // A dialog shown on a finishing activity would attach to a window that is
                    // going away, so the warning is dropped in that case.
                    if (!isFinishing())
                        messageHelper.showWarningDialog(context, errorDialog);
                    break;
                case MSG_SHOW_LONG_TOAST:
                    // 成功消息Toast
                    String success = (String) msg.obj;
                    messageHelper.showImageToast(success);
                    break;
                case MSG_UNBIND_CARD:

                    // Same guard as for the warning dialog: the confirmation is built only while
                    // the activity is still alive.
                    if (!MyDataBankActivity.this.isFinishing()) {

                        new MaterialDialog.Builder(context)
                                .title(R.string.dialog_title_warning)
                                .content(R.string.dialog_content_unbind_bankcard)
                                .positiveText(R.string.dialog_positive_text)
                                .negativeText(R.string.dialog_negative_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The unbind request carries only the service key and no
                                        // card fields.
                                        Map<String, Object> reqData = new HashMap<String, Object>();
                                        reqData.put("service", "account.bankcardUnbindBF");
                                        // The overlay is hidden either in onSuccess or in the
                                        // catch below when postJson throws before a reply arrives.
                                        loadingHelper.show();
                                        try {
                                            HttpUtils.postJson(getApplication(), reqData, new JsonDecryptCallback(context) {
                                                @Override
                                                public void onSuccess(Object response, Call call, Response httpResponse) {
                                                    super.onSuccess(response, call, httpResponse);
                                                    loadingHelper.hide();
                                                    JSONObject result = (JSONObject) response;
                                                    // Only status "y" counts as success and finishes the
                                                    // screen; any other status shows the server's msg in
                                                    // a warning dialog through the handler.
                                                    if (result.getString("status").equals("y")) {
                                                        MyDataBankActivity.this.finish();
                                                    } else {
                                                        postMessage(MSG_SHOW_ALERT, result.getString("msg"));
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            loadingHelper.hide();
                                            postMessage(MSG_SHOW_TOAST, e.getMessage());
                                        }
                                    }
                                })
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
        // Views are set up once here, while the data load sits in onResume, so the card reloads on
        // first show and whenever the user returns to this screen.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 初始化界面
    @Override
    protected void initView() {
        // setContentView must run before any findViewById below, or each lookup returns null.
        super.initView();

        // 布局
        setContentView(R.layout.activity_my_data_bank);
        // 标题
        super.setNavTitle(R.string.nav_title_my_data_bank);
        // 导航栏返回按钮
        super.setupBackButton();

        // 加载层
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        // 界面元素
        tvBankName = (TextView) findViewById(R.id.bank_name);
        ivBankLogo = (ImageView) findViewById(R.id.bank_logo);
        tvBankNo = (TextView) findViewById(R.id.bank_no);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        layoutBankCard = (RelativeLayout) findViewById(R.id.layout_bankcard);

        // 设置按钮事件
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only posts a message, so the dialog is built in handleMessage behind
                // its isFinishing check; obj is null because that case reads no text.
                postMessage(MSG_UNBIND_CARD, null);
            }
        });
    }

    /**
     * 刷新数据
     * 在onResume中调用
     */
    @Override
    protected void refreshData() {
        // The overlay is shown at once, while the request itself is queued on the handler and runs
        // after the current main-thread work, such as the rest of onResume.
        super.refreshData();

        // 加载层
        loadingHelper.show();

        // 通过handler投递请求
        handler.post(new Runnable() {
            @Override
            public void run() {

                Map<String, Object> reqData = new HashMap<String, Object>();
                reqData.put("service", "account.myBankcardBF");
                try {
                    HttpUtils.postJson(getApplication(), reqData, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object response, Call call, Response httpResponse) {
                            super.onSuccess(response, call, httpResponse);
                            loadingHelper.hide();
                            JSONObject result = (JSONObject) response;

                            // 判断请求状态
                            String status = result.getString("status");
                            // A null status gives a generic retry toast. Status "y" fills the
                            // views from data. Any other status moves to MyIndexActivity and
                            // toasts the server's msg.
                            if (status != null) {
                                // 状态处理
                                if (status.equals("y")) {
                                    // 返回数据
                                    JSONObject data = result.getJSONObject("data");
                                    // 赋值
                                    tvBankName.setText(data.getString("bank_name"));
                                    tvBankNo.setText(data.getString("bank_card"));
                                    // The logo is found by building a drawable name from
                                    // bank_code; for example "ICBC" becomes "img_bank_icbc".
                                    // getIdentifier returns 0 when no drawable has that name.
                                    ivBankLogo.setImageResource(getResources().getIdentifier("img_bank_" + data.getString("bank_code").toLowerCase(),
                                            "drawable", getApplicationInfo().packageName));

                                    // 设置背景颜色
                                    // 银行卡背景样式
                                    GradientDrawable bgBankCardShape = new GradientDrawable();
                                    // Color.parseColor expects forms such as "#RRGGBB" or
                                    // "#AARRGGBB" and throws IllegalArgumentException for text it
                                    // cannot parse.
                                    bgBankCardShape.setColor(Color.parseColor(data.getString("bank_color")));
                                    // The card background gets a 12-pixel corner radius; the
                                    // button below gets the same colour with square corners.
                                    bgBankCardShape.setCornerRadius(12);
                                    layoutBankCard.setBackground(bgBankCardShape);
                                    // 按钮背景样式
                                    GradientDrawable bgBtnSubmit = new GradientDrawable();
                                    bgBtnSubmit.setColor(Color.parseColor(data.getString("bank_color")));
                                    btnSubmit.setBackground(bgBtnSubmit);

                                } else {
                                    // 状态错误，跳转至MyIndexActivity
                                    navigateTo(MyIndexActivity.class);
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
                    // This handles a synchronous failure from postJson: the overlay is hidden and
                    // the error view is shown instead of a toast.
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
        // handler is null after onDestroy, so posts from requests still in flight are dropped. obj
        // becomes msg.obj, which the handler casts to String.
        if (handler != null)
            handler.obtainMessage(what, obj).sendToTarget();
    }


    /**
     * Order matters: pending messages and a refresh runnable not yet run are removed first (a null
     * token removes all), the overlay is hidden, and only after super.onDestroy is the handler set
     * to null.
     */
    @Override
    protected void onDestroy() {
        // 清除消息队列
        handler.removeCallbacksAndMessages(null);
        // 释放加载层
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
}
