/*
 * Loads the user's WeChat, QQ and Alipay ids from the "account.profile" service into three inputs
 * when the screen opens, and sends them to "account.updateSNS" when the button is pressed, closing
 * the screen when the reply's status is "y". Both requests go through HttpUtils.postJson with a
 * JsonDecryptCallback. Its onSuccess hides the loading view and reads "status": "y" is success,
 * any other non-null value shows the server's "msg", and a missing status shows a generic retry
 * toast. Toasts and dialogs are shown by posting messages to the handler field. onDestroy clears
 * that handler and sets it to null, so later showMessage calls do nothing.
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

public class MyDataSocialActivity extends BaseActivity {

    EditText wechatInput;
    EditText qqInput;
    EditText alipayInput;
    Button submitButton;

    /**
     * Kept so that the anonymous callbacks can pass the activity as a Context, because inside them
     * "this" is the callback object.
     */
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because the profile callback in refreshData writes into the
        // EditTexts that initView looks up.
        initView();
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_my_data_social);
        // The loading helper gets its layout here, before refreshData or submitSocial calls show
        // on it.
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        super.setNavTitle(R.string.nav_title_my_data_social);
        super.setupBackButton();

        wechatInput = (EditText) findViewById(R.id.input_social_wechat);
        qqInput = (EditText) findViewById(R.id.input_social_qq);
        alipayInput = (EditText) findViewById(R.id.input_social_alipay);

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSocial();
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        loadingHelper.show();
        // Posting to the handler defers the request to a later turn of the main looper, after
        // onCreate has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("service", "account.profile");
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object object, Call call, Response raw) {
                            super.onSuccess(object, call, raw);
                            loadingHelper.hide();
                            final JSONObject resultObject = (JSONObject) object;
                            String status = resultObject.getString("status");
                            // A null status means the reply had no "status" key, which is reported
                            // as a data error rather than a server message.
                            if(status != null) {
                                if (status.equals("y")) {
                                    final JSONObject dataObject = resultObject.getJSONObject("data");
                                    wechatInput.setText(dataObject.getString("wechat_id"));
                                    qqInput.setText(dataObject.getString("qq"));
                                    alipayInput.setText(dataObject.getString("alipay_id"));
                                } else {
                                    showMessage(MSG_SHOW_TOAST, resultObject.getString("msg"));
                                }
                            } else {
                                showMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch(Exception e) {
                    loadingHelper.hide();
                    showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * Wraps the text in a Message with the given what code so handleMessage displays it on the
     * main looper; the null check skips the call once onDestroy has cleared the handler.
     */
    private void showMessage(int what, String text) {
        if(handler != null) {
            handler.obtainMessage(what, text).sendToTarget();
        }
    }

    /** 微信号、QQ号、支付宝 */
    private void submitSocial() {
        // Checked in the order WeChat, QQ, Alipay; the first field that is exactly empty gets its
        // toast and no request is sent, while text of only spaces passes.
        final String wechatid = wechatInput.getText().toString();
        final String qqid = qqInput.getText().toString();
        final String alipayid = alipayInput.getText().toString();
        if(wechatid.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您的微信号码！");
        } else if(qqid.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您的QQ号码！");
        } else if(alipayid.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您的支付宝账号！");
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("service", "account.updateSNS");
            params.put("wechat_id", wechatid);
            params.put("alipay_id", alipayid);
            params.put("qq", qqid);

            // Each branch of onSuccess and the catch block hide the loading view again.
            loadingHelper.show();
            try {
                HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                    @Override
                    public void onSuccess(Object object, Call call, Response raw) {
                        super.onSuccess(object, call, raw);
                        loadingHelper.hide();
                        final JSONObject resultObject = (JSONObject) object;
                        String status = resultObject.getString("status");
                        if(status != null) {
                            if (status.equals("y")) {
                                finish();
                            } else {
                                showMessage(MSG_SHOW_TOAST, resultObject.getString("msg"));
                            }
                        } else {
                            showMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                        }
                    }
                });
            } catch(Exception e) {
                loadingHelper.hide();
                // A failure to start the submit shows a toast and leaves the form open, so the
                // user can retry.
                showMessage(MSG_SHOW_TOAST, e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any queued toasts and the deferred profile request if it has not run yet.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        // Set to null after super.onDestroy so that showMessage calls from late network callbacks
        // are skipped.
        handler = null;
    }

    /**
     * Field initializers run during construction on the main thread, before onCreate, wherever
     * they appear in the class, so this Handler is bound to the main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MSG_SHOW_ALERT opens a dialog only while the activity is not finishing; codes not
            // listed are ignored.
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;
                case MSG_SHOW_ALERT:
                    String error = (String) msg.obj;
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, error);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    String tip = (String) msg.obj;
                    messageHelper.showImageToast(tip);
                    break;
            }
        }
    };
}
