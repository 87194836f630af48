/*
 * Shows, loads and saves the user's two emergency contacts. onCreate binds the four inputs and the
 * submit button in initView, then refreshData asks the server for the profile and writes the
 * reply's four contact strings into the inputs. submitContact checks the inputs locally and sends
 * them only when every check passes; a "y" reply closes the screen. Every message text goes
 * through showMessage to the handler, and onDestroy nulls that handler so that late replies show
 * nothing.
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
import java.util.regex.Pattern;

/**
 * Screen for the two emergency contacts, a relative and a friend, each a name and a mobile. It
 * loads them from account.profile and saves them through account.updateContact.
 */
public class MyDataContactActivity extends BaseActivity {

    /**
     * Set up in initView; refreshData writes into them and submitContact reads them, so initView
     * has to run before either.
     */
    EditText relativeNameInput;
    EditText relativeMobileInput;
    EditText friendNameInput;
    EditText friendMobileInput;
    Button submitButton;

    /**
     * The activity itself, held in a field so that the anonymous callbacks and the handler can
     * pass it where a Context is needed.
     */
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile reply writes into the inputs, so they must be bound before the request
        // starts.
        initView();
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_my_data_contact);
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        super.setNavTitle(R.string.nav_title_my_data_contact);
        super.setupBackButton();

        relativeNameInput = (EditText) findViewById(R.id.input_contact_relative_name);
        relativeMobileInput = (EditText) findViewById(R.id.input_contact_relative_mobile);
        friendNameInput = (EditText) findViewById(R.id.input_contact_friend_name);
        friendMobileInput = (EditText) findViewById(R.id.input_contact_friend_mobile);

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitContact();
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        loadingHelper.show();
        // Posting queues the request on the handler's looper, so it starts after onCreate has
        // returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("service", "account.profile");
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object object, Call call, Response raw) {
                            // The base class checks for the forced-update answer first. That
                            // answer has status "n", so it also reaches the else branch below and
                            // toasts its msg.
                            super.onSuccess(object, call, raw);
                            loadingHelper.hide();
                            final JSONObject resultObject = (JSONObject) object;
                            String status = resultObject.getString("status");
                            // A reply without a status gets a fixed retry message instead of the
                            // server's msg.
                            if(status != null) {
                                if (status.equals("y")) {
                                    final JSONObject dataObject = resultObject.getJSONObject("data");
                                    relativeNameInput.setText(dataObject.getString("relative_name"));
                                    relativeMobileInput.setText(dataObject.getString("relative_mobile"));
                                    friendNameInput.setText(dataObject.getString("friend_name"));
                                    friendMobileInput.setText(dataObject.getString("friend_mobile"));
                                } else {
                                    showMessage(MSG_SHOW_TOAST, resultObject.getString("msg"));
                                }
                            } else {
                                showMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch(Exception e) {
                    // Only exceptions thrown while postJson sets up the request land here; replies
                    // that arrive later are handled by the callback.
                    loadingHelper.hide();
                    showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * handler is null once onDestroy has run, so a reply arriving after that shows nothing instead
     * of throwing.
     */
    private void showMessage(int what, String text) {
        if(handler != null) {
            handler.obtainMessage(what, text).sendToTarget();
        }
    }

    /** 亲属、朋友的姓名和手机号码 */
    private void submitContact() {
        // The checks below run in order and stop at the first failure, so only one toast shows and
        // nothing is sent. Only exactly empty text counts as missing.
        final String relativeName = relativeNameInput.getText().toString();
        final String relativeMobile = relativeMobileInput.getText().toString();
        final String friendName = friendNameInput.getText().toString();
        final String friendMobile = friendMobileInput.getText().toString();
        // The pattern needs eleven characters: a 1, then one character from the bracketed set,
        // then nine digits. "13812345678" matches; "1381234567", with ten digits, and
        // "12812345678" both fail.
        Pattern mobilePattern = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$");
        if(relativeName.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入亲属姓名！");
        } else if(relativeMobile.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入亲属手机号码！");
        } else if(!mobilePattern.matcher(relativeMobile).matches()) {
            showMessage(MSG_SHOW_TOAST, "亲属手机号码格式不正确！");
        } else if(friendName.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入朋友姓名！");
        } else if(friendMobile.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入朋友手机号码！");
        } else if(!mobilePattern.matcher(friendMobile).matches()) {
            showMessage(MSG_SHOW_TOAST, "朋友手机号码格式不正确！");
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("service", "account.updateContact");
            params.put("relative_name", relativeName);
            params.put("relative_mobile", relativeMobile);
            params.put("friend_name", friendName);
            params.put("friend_mobile", friendMobile);

            // Shown only after every check has passed, so refused input never brings up the
            // loader.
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
                                // Saving succeeded, so the screen closes and returns to the one
                                // below it.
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
                // Unlike refreshData, a setup failure here shows a toast instead of the error
                // view, so the filled-in form stays.
                showMessage(MSG_SHOW_TOAST, e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending posts and messages are dropped while the handler still exists; it is nulled only
        // at the end, and showMessage checks for that null.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    /**
     * Created as the activity is constructed, so it runs on the main looper. It turns message
     * codes into a toast, a warning dialog or an image toast, with msg.obj as the text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;
                case MSG_SHOW_ALERT:
                    String error = (String) msg.obj;
                    // The warning dialog is skipped once the screen is finishing, so it never
                    // opens over a closing window.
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
