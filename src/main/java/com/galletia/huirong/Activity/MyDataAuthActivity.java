/*
 * Runs a data-authorization screen that takes the user through a mobile-carrier check and then,
 * when the server lists a jingdong source, a jingdong account check, before opening the loan
 * detail screen. refreshData fetches the verified flags, the available sources and the mobile
 * number. showAuthStep then picks the first unverified step, shows its layout and requests a token
 * into authInfo. The submit button runs submitAuth, which builds collect parameters from authInfo
 * and the inputs and hands them to submitCollect. The server reply either reveals a
 * verification-code input or calls goNextStep, and network results are reported by posting
 * messages to messageHandler, which shows toasts or dialogs, two of which close the screen.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonCallback;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Depends on members inherited from BaseActivity: loadingHelper, messageHelper, iconTypeface, the
 * MSG_SHOW_TOAST, MSG_SHOW_ALERT and MSG_SHOW_LONG_TOAST codes, and the navigation helpers.
 */
public class MyDataAuthActivity extends BaseActivity {

    /**
     * Extra message codes handled by messageHandler; each opens a non-cancelable dialog whose
     * button finishes the activity.
     */
    public static final int MSG_SHOW_DIALOG = 810;
    public static final int MSG_SHOW_DIALOG_RETRY = 811;

    /**
     * Per-source verification flags from the server, where "Y" under mobile or jingdong marks that
     * step done; while it is null, showAuthStep shows only an error toast.
     */
    com.alibaba.fastjson.JSONObject verified;
    JSONArray sources; // 可用数据源
    /**
     * Token data from requestToken; submitAuth reads token, mobile and provider from it and
     * refuses to submit while it is null, and the forgot-password button passes it on as is.
     */
    com.alibaba.fastjson.JSONObject authInfo; // token
    LinearLayout layoutAuthMobile; // 验证手机号
    LinearLayout layoutAuthJingdong; // 验证京东
    LinearLayout layoutAuthMobileVcode;// 输入短信验证码
    LinearLayout layoutAuthJingdongVcode; // 输入京东验证码
    LinearLayout layoutAuthCompleted; // 已认证
    EditText inputMobile;
    EditText inputAuthMobilePwd;
    EditText inputAuthMobileVcode;
    EditText inputAuthJingdongAccount;
    EditText inputAuthJingdongPwd;
    EditText inputAuthJingdongVcode;
    Button btnAuthMobileVcode;
    Button btnInputAuthJingdongVcode;
    Button btnJumpJingdong;
    Button btnForgotPwd;
    Button btnSubmit;
    TextView txtCheckboxProtocolMobile;
    TextView txtCheckboxProtocolJd;
    TextView linkProtocolMobile;
    TextView linkProtocolJd;
    /**
     * Mobile number from the data-sources reply, used as the inputMobile hint and appended to the
     * protocol URL; it stays empty until refreshData succeeds.
     */
    String mobile = "";
    /**
     * Set to true by showAuthStep when any source's website is jingdong; nothing in this class
     * sets it back to false.
     */
    Boolean hasJingdongSource = false;
    /**
     * Holds "mobile", "jingdong" or stays empty, and selects which inputs and protocol flag
     * submitAuth uses and how goNextStep advances.
     */
    String currentAuthType = "";
    /**
     * Type taken from a reply with errcode 598 and sent back as the type parameter on the next
     * submit; submitCollect demands a captcha only when it equals "captcha", and a successful
     * reply clears it.
     */
    String verifyType = "";
    private final Context activityContext = MyDataAuthActivity.this;
    /**
     * Both flags start as accepted; the checkbox handlers toggle them and swap the icon text, and
     * submitAuth blocks the matching step while its flag is false.
     */
    Boolean protocolMobileAccepted = true;
    Boolean protocolJdAccepted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because refreshData hides the layouts that initView looks up.
        initView();
        refreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView() {
        super.initView();
        // The layout must be set before the findViewById calls below, and the loading overlay
        // inside it is handed to the inherited loadingHelper.
        setContentView(R.layout.activity_my_data_auth);
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        super.setNavTitle(R.string.nav_title_my_data_auth_default);
        super.setupBackButton();
        layoutAuthMobile = (LinearLayout) findViewById(R.id.layout_auth_mobile);
        layoutAuthJingdong = (LinearLayout) findViewById(R.id.layout_auth_jingdong);
        layoutAuthMobileVcode = (LinearLayout) findViewById(R.id.layout_auth_mobile_vcode);
        layoutAuthJingdongVcode = (LinearLayout) findViewById(R.id.layout_auth_jingdong_vcode);
        layoutAuthCompleted = (LinearLayout) findViewById(R.id.layout_auth_completed);
        inputMobile = (EditText) findViewById(R.id.input_mobile);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        inputAuthMobilePwd = (EditText) findViewById(R.id.input_auth_mobile_pwd);
        inputAuthMobileVcode = (EditText) findViewById(R.id.input_auth_mobile_vcode);
        inputAuthJingdongAccount = (EditText) findViewById(R.id.input_auth_jingdong_account);
        inputAuthJingdongPwd = (EditText) findViewById(R.id.input_auth_jingdong_pwd);
        inputAuthJingdongVcode = (EditText) findViewById(R.id.input_auth_jingdong_vcode);
        btnAuthMobileVcode = (Button) findViewById(R.id.btn_auth_mobile_vcode);
        btnInputAuthJingdongVcode = (Button) findViewById(R.id.btn_input_auth_jingdong_vcode);
        btnJumpJingdong = (Button) findViewById(R.id.btn_jump_jingdong);
        btnForgotPwd = (Button) findViewById(R.id.btn_forgot_pwd);
        txtCheckboxProtocolMobile = (TextView) findViewById(R.id.txt_checkbox_protocol_mobile);
        txtCheckboxProtocolJd = (TextView) findViewById(R.id.txt_checkbox_protocol_jd);
        linkProtocolMobile = (TextView) findViewById(R.id.link_protocol_mobile);
        linkProtocolJd = (TextView) findViewById(R.id.link_protocol_jd);

        // The checkbox TextViews draw glyphs from the icon typeface; their text is swapped between
        // the checkbox_on and checkbox_off icon strings.
        txtCheckboxProtocolMobile.setTypeface(iconTypeface);
        txtCheckboxProtocolJd.setTypeface(iconTypeface);
        linkProtocolMobile.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 绘制下划线
        linkProtocolJd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 绘制下划线

        btnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAuth();
            }
        });

        btnJumpJingdong.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips submission and advances straight through goNextStep from the current step.
                goNextStep();
            }
        });

        btnForgotPwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // authInfo is null here until the token request has returned.
                navigateWithData(ResetMobilePwdActivity.class, authInfo);
            }
        });

        txtCheckboxProtocolMobile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and its icon together, so the shown state and the
                // checked state stay in step.
                if (protocolMobileAccepted) {
                    protocolMobileAccepted = false;
                    txtCheckboxProtocolMobile.setText(R.string.icon_checkbox_off);
                } else {
                    protocolMobileAccepted = true;
                    txtCheckboxProtocolMobile.setText(R.string.icon_checkbox_on);
                }
            }
        });

        txtCheckboxProtocolJd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (protocolJdAccepted) {
                    protocolJdAccepted = false;
                    txtCheckboxProtocolJd.setText(R.string.icon_checkbox_off);
                } else {
                    protocolJdAccepted = true;
                    txtCheckboxProtocolJd.setText(R.string.icon_checkbox_on);
                }

            }
        });

        // Both protocol links open the same page through openProtocol.
        linkProtocolMobile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openProtocol();
            }
        });
        linkProtocolJd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openProtocol();
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // Both step layouts are hidden before loading, so showAuthStep can reveal just the chosen
        // one.
        layoutAuthMobile.setVisibility(View.GONE);
        layoutAuthJingdong.setVisibility(View.GONE);
        loadingHelper.show();
        // Posting to messageHandler starts the request on a later pass of the main looper instead
        // of inside refreshData.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap();
                params.put("service", "account.jxlDataSources");
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(activityContext) {
                        @Override
                        public void onSuccess(Object result, Call call, Response response) {
                            super.onSuccess(result, call, response);
                            loadingHelper.hide();
                            com.alibaba.fastjson.JSONObject body = (com.alibaba.fastjson.JSONObject) result;
                            // A reply with no status shows a generic error toast, and a status
                            // other than y shows the server message; in both cases the step
                            // layouts stay hidden.
                            String status = body.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    com.alibaba.fastjson.JSONObject data = body.getJSONObject("data");
                                    verified = data.getJSONObject("verified");
                                    sources = data.getJSONArray("sources");
                                    mobile = data.getString("mobile");
                                    showAuthStep();
                                } else {
                                    postMessage(MSG_SHOW_TOAST, body.getString("msg"));
                                }
                            } else {
                                postMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the request reach the error view;
                    // server-side failures are handled in the callback.
                    loadingHelper.hide();
                    showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the text to messageHandler for display; once onDestroy has set the handler to null,
     * messages are dropped instead of throwing.
     */
    private void postMessage(int msgCode, String msg) {
        if (messageHandler != null) {
            messageHandler.obtainMessage(msgCode, msg).sendToTarget();
        }
    }

    private void showAuthStep() {
        // Scans every source, and since the flag is only ever set, a single jingdong entry is
        // enough.
        for (int i=0; i<sources.size(); i++) {
            com.alibaba.fastjson.JSONObject item = (com.alibaba.fastjson.JSONObject) sources.get(i);
            String source = item.getString("website");
            if (item != null && source != null && source.equals("jingdong")) {
                hasJingdongSource = true;
            }
        }

        Boolean needsToken = false;
        Boolean blockAuth = false;
        int navTitleId = R.string.nav_title_my_data_auth_default;

        // Steps are tried in the order mobile, jingdong, completed. For example, verified {mobile:
        // Y, jingdong: N} with a jingdong source shows the jingdong step, while mobile Y with no
        // jingdong source shows the completed layout and hides the submit button.
        if (verified != null && !verified.getString("mobile").equals("Y")) {
            currentAuthType = "mobile";
            needsToken = true;
            navTitleId = R.string.nav_title_my_data_auth_mobile;
            layoutAuthMobile.setVisibility(View.VISIBLE);
            inputMobile.setHint(mobile + "（不可更改）");
        }
        else if (verified != null && !verified.getString("jingdong").equals("Y") && hasJingdongSource == true) {
            currentAuthType = "jingdong";
            needsToken = true;
            navTitleId = R.string.nav_title_my_data_auth_jingdong;
            layoutAuthJingdong.setVisibility(View.VISIBLE);
        }
        else if (verified != null) {
            navTitleId = R.string.nav_title_my_data_auth_completed;
            layoutAuthCompleted.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.GONE);
        }
        else {
            postMessage(MSG_SHOW_TOAST, "出错了，请返回重试！");
        }

        if (needsToken == true) {
            // The token result becomes authInfo. Until this callback runs, submitAuth
            // refuses to submit and asks the user to re-enter the screen.
            requestToken("mobile", new JsonCallback() {
                @Override
                public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                    super.onSuccess(result);
                    authInfo = result;
                }

            });
        }

        // The title is set once, after the branch above, and keeps the default when verified is
        // null.
        super.setNavTitle(navTitleId);
    }

    /**
     * 获取 token
     * @param type 手机验证/京东验证类型
     */
    private void requestToken(String type, JsonCallback callback) {
        // The service key is first set to the token service and replaced only for type xuexin; the
        // type itself is always sent.
        Map<String, Object> params = new HashMap();
        params.put("type", type);
        params.put("service", "account.jxlRequestToken");
        // 学信认证
        if (type.equals("xuexin")) {
            params.put("service", "account.jxlXueXinRequsestToken");
        }
        // The overlay shown here is hidden either in the reply callback or in the catch block.
        loadingHelper.show();
        try {
            HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(activityContext) {
                @Override
                public void onSuccess(Object result, Call call, Response response) {
                    super.onSuccess(result, call, response);
                    loadingHelper.hide();
                    com.alibaba.fastjson.JSONObject body = (com.alibaba.fastjson.JSONObject) result;
                    String status = body.getString("status");
                    if (status != null) {
                        if (status.equals("y")) {
                            // Only a y status reaches the caller's callback, carrying the data
                            // object; any other status opens the dialog that finishes the
                            // activity.
                            com.alibaba.fastjson.JSONObject data = (com.alibaba.fastjson.JSONObject) body.get("data");
                            callback.onSuccess(data);
                        } else {
                            postMessage(MSG_SHOW_DIALOG, body.getString("msg"));
                        }
                    } else {
                        postMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                    }
                }
            });
        } catch (Exception e) {
            loadingHelper.hide();
            postMessage(MSG_SHOW_TOAST, e.getMessage());
        }
    }

    /**
     * Checks authInfo, builds the collect parameters for the current step, and leaves input
     * validation and the request to submitCollect, with a callback that moves the flow forward.
     */
    private void submitAuth() {
        if (authInfo == null) {
            postMessage(MSG_SHOW_TOAST, "获取授权信息失败，请返回重新进入！");
            return;
        }

        JsonCallback callback = new JsonCallback() {
                @Override
                public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                    super.onSuccess(result);
                    String status = result.getString("status");
                    if (status != null) {
                        // Status n with errcode 598 keeps the user on the current step: the
                        // reply's type is stored and that step's code input appears, so the next
                        // submit carries the captcha. Other n replies do nothing here beyond the
                        // toast that submitCollect already showed.
                        if (status.equals("n") && result.getIntValue("errcode") == 598) {
                            verifyType = result.getString("type");
                            if (currentAuthType.equals("mobile")) {
                                layoutAuthMobileVcode.setVisibility(View.VISIBLE);
                            } else if (currentAuthType.equals("jingdong")){
                                layoutAuthJingdongVcode.setVisibility(View.VISIBLE);
                            }
                        } else if (result.getString("status").equals("y")){
                            // Clearing the type keeps the next step's first submit from carrying
                            // the previous step's type.
                            verifyType = "";
                            goNextStep();
                        }
                    } else {
                        postMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                    }
                }
            };

        Map<String, Object> params = new HashMap();

        // Mobile sends the number and provider from authInfo, while jingdong sends the typed
        // account and a fixed website; the EditText contents go in as Editable objects that
        // submitCollect turns into strings.
        if (currentAuthType.equals("mobile")) {
            if (!protocolMobileAccepted) {
                postMessage(MSG_SHOW_TOAST, "请同意《用户信息收集授权协议》");
                return;
            }
            params.put("service", "account.jxlCollectReq");
            params.put("token", authInfo.getString("token"));
            params.put("account", authInfo.getString("mobile"));
            params.put("password", inputAuthMobilePwd.getText());
            params.put("website", authInfo.getString("provider"));
            params.put("captcha", inputAuthMobileVcode.getText());
            params.put("type", verifyType);
        } else if (currentAuthType.equals("jingdong")){
            if (!protocolJdAccepted) {
                postMessage(MSG_SHOW_TOAST, "请同意《用户信息收集授权协议》");
                return;
            }
            params.put("service", "account.jxlCollectReq");
            params.put("token", authInfo.getString("token"));
            params.put("account", inputAuthJingdongAccount.getText());
            params.put("password", inputAuthJingdongPwd.getText());
            params.put("website", "jingdong");
            params.put("captcha", inputAuthJingdongVcode.getText());
            params.put("type", verifyType);
        }
        submitCollect(params, callback);
    }

    /**
     * Advances one step: mobile goes to jingdong when a jingdong source exists and jingdong is not
     * verified yet, otherwise to the loan detail. Jingdong always goes to the loan detail. The
     * title falls back to the default unless the jingdong step is shown.
     */
    private void goNextStep() {
        int navTitleId = R.string.nav_title_my_data_auth_default;
        if (currentAuthType.equals("mobile")) {
            layoutAuthMobile.setVisibility(View.GONE);
            // The null-safe comparison counts a missing jingdong flag as unverified, because
            // "Y".equals(null) is false.
            if (hasJingdongSource == true && !"Y".equals(verified.getString("jingdong"))) {
                currentAuthType = "jingdong";
                layoutAuthJingdong.setVisibility(View.VISIBLE);
                navTitleId = R.string.nav_title_my_data_auth_jingdong;
            } else {
                gotoBorrowDetail();
            }
        } else if (currentAuthType.equals("jingdong")) {
            layoutAuthMobile.setVisibility(View.GONE);
            layoutAuthJingdong.setVisibility(View.GONE);
            gotoBorrowDetail();
        }
        super.setNavTitle(navTitleId);
    }

    /**
     * Validates account, then password, then token, then captcha, posts the first failure and
     * sends nothing. An empty captcha is an error only when the type is "captcha"; for example, a
     * filled account and password with type captcha and a blank code stops at the captcha toast.
     */
    private void submitCollect(Map<String, Object> params, JsonCallback callback) {
        LogUtils.d(params);
        String account = params.get("account").toString();
        String pwd = params.get("password").toString();
        String token = params.get("token").toString();
        String type = params.get("type").toString();
        String vcode = params.get("captcha").toString();
        if (account != null && account.equals("")) {
            postMessage(MSG_SHOW_TOAST, "请输入账号！");
        } else if (pwd != null && pwd.equals("")) {
            postMessage(MSG_SHOW_TOAST, "请输入密码！");
        } else if (token != null && token.equals("")) {
            // An empty token opens the dialog that finishes the activity, not a toast, since the
            // user cannot correct it on this screen.
            postMessage(MSG_SHOW_DIALOG_RETRY, "验证失败， 请返回重试！");
        } else if (type != null && type.equals("captcha") && vcode != null && vcode.equals("")) {
            postMessage(MSG_SHOW_TOAST, "请输入验证码！");
        } else {
            loadingHelper.show();
            try {
                HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(activityContext) {
                    @Override
                    public void onSuccess(Object result, Call call, Response response) {
                        super.onSuccess(result, call, response);
                        loadingHelper.hide();
                        com.alibaba.fastjson.JSONObject body = (com.alibaba.fastjson.JSONObject) result;
                        String status = body.getString("status");
                        if (status != null) {
                            // Both outcomes show the server message, as a long toast for y and a
                            // plain toast otherwise, and pass the whole body on, so the callback
                            // decides by status and errcode.
                            String msg = body.getString("msg");
                            if (status.equals("y")) {
                                postMessage(MSG_SHOW_LONG_TOAST, msg);
                                callback.onSuccess(body);
                            } else {
                                postMessage(MSG_SHOW_TOAST, msg);
                                callback.onSuccess(body);
                            }
                        } else {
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

    private void gotoBorrowDetail() {
        navigateTo(BorrowDetailActivity.class);
    }


    /**
     * Created on the main thread, so messages and posted runnables run there; dialog cases are
     * skipped once the activity is finishing, so no dialog opens on a closing window.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String toastMessage = (String) msg.obj;
                    messageHelper.showToast(toastMessage);
                    break;
                case MSG_SHOW_ALERT:
                    String errMsg = (String) msg.obj;
                    if (!isFinishing())
                        messageHelper.showWarningDialog(activityContext, errMsg);
                    break;
                case MSG_SHOW_LONG_TOAST:
                    String successMessage = (String) msg.obj;
                    messageHelper.showImageToast(successMessage);
                    break;
                // MSG_SHOW_DIALOG and MSG_SHOW_DIALOG_RETRY build the same dialog, which can only
                // be closed with its button, and that button calls finish.
                case MSG_SHOW_DIALOG:
                    String errMessage = (String) msg.obj;
                    if (!isFinishing())
                        new MaterialDialog.Builder(activityContext).title(R.string.dialog_title_warning).content(errMessage).positiveText(R.string.dialog_positive_text).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                finish();
                            }
                        }).show();
                    break;
                case MSG_SHOW_DIALOG_RETRY:
                    String errorMessage = (String) msg.obj;
                    if (!isFinishing())
                        new MaterialDialog.Builder(activityContext).title(R.string.dialog_title_warning).content(errorMessage).positiveText(R.string.dialog_positive_text).cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                finish();
                            }
                        }).show();
                    break;
            }
        }
    };

    private void openProtocol() {
        com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
        params.put("title", R.string.jxl_protocol_title);
        // The URL carries the mobile number as the user query value, which is empty before
        // refreshData succeeds; the title is stored as a string resource id, not as text.
        params.put("url", AppConfig.JXL_PROTOCOL_URL + "/?user=" + mobile);
        navigateWithData(WebviewActivity.class, params);
    }

    @Override
    protected void onDestroy() {
        // Pending messages and runnables are removed first, and the field is nulled last, so a
        // late postMessage from a network callback does nothing.
        messageHandler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        messageHandler = null;
    }

}
