/*
 * Loads the invite page data from the invite.my service, shows the returned web page in a bridged
 * WebView and reveals the invite button. On success it stores the share URL, image, title and
 * description. It pushes amount, amount_total and people to the page through the dataInit bridge
 * call. It then registers a redirectTo handler through which the page can open the share panel or
 * the bonus and history screens. Both the button and the page's invite action reach
 * openSharePanel. Toasts go through postMessage to the activity's handler, which onDestroy clears
 * and then sets to null.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.apkfuns.logutils.LogUtils;
import com.alibaba.fastjson.JSONObject;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.SocializeUtils;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 邀请有奖页面
 */
public class MyInviteActivity extends BaseActivity {

    /**
     * Lets anonymous callbacks pass the activity where a Context is needed.
     */
    private final Context context = this;
    private ProgressDialog progressDialog;
    /**
     * Both views are bound in initView and written from the network callback, so they must exist
     * before any response arrives.
     */
    BridgeWebView webView;
    Button inviteButton;

    /**
     * Share fields stay empty until invite.my succeeds; openSharePanel reads whatever they hold at
     * the moment it runs.
     */
    String shareUrl = "";
    String shareImage = "";
    String shareTitle = "";
    String shareDesc = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first: the request callback writes to webView and inviteButton, and
        // the loader uses the layout that initView wires up.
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
        setContentView(R.layout.activity_my_invite);
        super.setNavTitle(R.string.nav_title_my_invite);
        super.setupBackButton();

        // refreshData shows the loader on this layout, and the success or error path hides it.
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        webView = (BridgeWebView) findViewById(R.id.webview);
        // redirectTo is registered only inside the success callback, so until data loads the page
        // has just this default handler.
        webView.setDefaultHandler(new DefaultHandler());
        webView.setWebChromeClient(new WebChromeClient());

        inviteButton = (Button) findViewById(R.id.btn_invite);
        // The callback makes this button visible after invite.my succeeds; until then the share
        // fields are empty strings.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSharePanel();
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        loadingHelper.show();

        // The request starts from a Runnable posted to the activity's handler, so it begins after
        // the current main-thread work; onDestroy removes it if it has not run yet.
        handler.post(new Runnable() {

            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("service", "invite.my");
                try {
                    // Exceptions thrown while this call runs go to the catch below, which hides
                    // the loader and shows the error view; the response is handled in onSuccess.
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object obj, Call call, Response response) {
                            super.onSuccess(obj, call, response);
                            loadingHelper.hide();

                            // Status "y" means success. Any other value is a refusal that carries
                            // a msg, and a missing status is treated as a data error.
                            JSONObject objstate = JSONObject.class.cast(obj);
                            String status = objstate.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    JSONObject json = objstate.getJSONObject("data");
                                    shareUrl = json.getString("share_url");
                                    shareImage = json.getString("share_image");
                                    shareDesc = json.getString("share_desc");
                                    shareTitle = json.getString("share_title");

                                    // The WebView only gets a URL here, from the page field of the
                                    // same response.
                                    webView.loadUrl(json.getString("page"));
                                    inviteButton.setVisibility(View.VISIBLE);

                                    // This object shadows the request map and is captured by
                                    // redirectTo, so the bonus and history screens receive the
                                    // same amount, amount_total and people values that the page
                                    // got through dataInit.
                                    final JSONObject params = new JSONObject();
                                    params.put("amount", json.get("amount"));
                                    params.put("amount_total", json.get("amount_total"));
                                    params.put("people", json.get("people"));
                                    // The page's reply to dataInit is ignored.
                                    webView.callHandler("dataInit", params.toJSONString(), new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {

                                        }
                                    });
                                    // The page sends an object with a page value: "invite" opens
                                    // the share panel, and "my_invite_bonus" and
                                    // "my_invite_history" open those screens with params. Other
                                    // values, or data that parses to null, do nothing.
                                    webView.registerHandler("redirectTo", new BridgeHandler() {
                                        @Override
                                        public void handler(String data, CallBackFunction function) {
                                            JSONObject jsonObject = JSONObject.parseObject(data);
                                            if (jsonObject != null) {
                                                if (jsonObject.getString("page").equals("invite")) {
                                                    openSharePanel();
                                                } else if (jsonObject.getString("page").equals("my_invite_bonus")) {
                                                    navigateWithData(MyInviteBonusActivity.class, params);
                                                } else if (jsonObject.getString("page").equals("my_invite_history")) {
                                                    navigateWithData(MyInviteHistoryActivity.class, params);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // On a refused request the user is sent to MyIndexActivity and
                                    // shown the server's msg.
                                    navigateTo(MyIndexActivity.class);
                                    postMessage(MSG_SHOW_TOAST, objstate.getString("msg"));
                                }
                            } else {
                                postMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    loadingHelper.hide();
                    showErrorView(e.getMessage());
                }
            }

        });
    }

    /**
     * Drops the message once onDestroy has nulled the handler, so callbacks that finish after the
     * activity is gone show nothing.
     */
    private void postMessage(int msgCode, String msg) {
        if (handler != null) {
            handler.obtainMessage(msgCode, msg).sendToTarget();
        }
    }

    private void openSharePanel() {
        // The image becomes the thumbnail of a web-link share whose title and description come
        // from the same response.
        UMImage image = new UMImage(context, shareImage);
        UMWeb web = new UMWeb(shareUrl);
        web.setThumb(image);
        web.setDescription(shareDesc);
        web.setTitle(shareTitle);

        // Opens the share panel with four targets and reports the outcome to shareListener.
        new ShareAction(this).withMedia(web)
                .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SMS)
                .setCallback(shareListener).open();
    }

    private UMShareListener shareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {}

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            SocializeUtils.safeCloseDialog(progressDialog);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // Failure and cancel only show a toast; on failure the throwable's message is also
            // logged.
            postMessage(MSG_SHOW_TOAST, "分享失败");
            LogUtils.d(throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            postMessage(MSG_SHOW_TOAST, "您取消了分享");
        }

    };

    @Override
    protected void onDestroy() {
        // Pending Runnables and toasts are removed before the reference is dropped, because
        // nothing could clear them afterwards.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    /**
     * 处理接收到的消息
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Handles what postMessage sends. The alert case is skipped while the activity is
            // finishing.
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String toastMessage = (String) msg.obj;
                    messageHelper.showToast(toastMessage);
                    break;
                case MSG_SHOW_ALERT:
                    String warningMessage = (String) msg.obj;
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, warningMessage);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    String successMessage = (String) msg.obj;
                    messageHelper.showImageToast(successMessage);
                    break;
                default:
                    break;
            }
        }
    };

}
