/*
 * Home tab of the borrow flow: it shows the user's quota, a banner, a version-update tip that can
 * be dismissed, and buttons for the QR code screen and for starting a loan. Each resume posts an
 * "account.bulletin" request, and its reply sets the quota text and the logined flag. The borrow
 * button either starts login for a result or runs a "borrow.dataValid" check, and a successful
 * login result also runs that check. The check's status picks the next screen. Toasts and dialogs
 * go through the handler, which onDestroy clears and then sets to null.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class BorrowIndexActivity extends BaseActivity {
    Button showQrcodeButton, borrowButton;
    TextView quotaAmountView;
    RelativeLayout versionUpdateTip;
    SharedPreferences prefs;
    /**
     * Login flag from the server; only the exact value "y" counts as logged in. It starts as "n",
     * so the borrow button asks for login until a bulletin reply or a login result says otherwise.
     */
    String logined = "n";
    private RollPagerView rollPagerView;
    private final Context context = this;
    /**
     * Bound to the thread that creates the activity, so network callbacks hand UI work here
     * through sendMessage. An alert is skipped while the activity is finishing, so no dialog is
     * attached to a closing window.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message;
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;
                case MSG_SHOW_ALERT:
                    message = (String) msg.obj;
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, message);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    message = (String) msg.obj;
                    messageHelper.showImageToast(message);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Reloads the quota and login state each time the screen comes back to the front, including on
     * return from the login screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_borrow_index);
        setNavTitle(R.string.nav_title_borrow_index);
        selectBottomTab(0);
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        showQrcodeButton = (Button) findViewById(R.id.btn_show_qrcode);
        borrowButton = (Button) findViewById(R.id.btn_borrow);
        quotaAmountView = (TextView) findViewById(R.id.my_quota_amount);
        initBanner();
        bindButtonListeners();
        // 获取版本更新提示标记
        final String versionTip = ((prefs = context.getSharedPreferences("APP_DATA", 0))
                .getString(AppConfig.VERSION_TIP_KEY, null));
        // 版本更新提示
        ((versionUpdateTip = (RelativeLayout) findViewById(R.id.layout_version_update_tip)))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // commit writes synchronously, so the flag is stored before the tip hides,
                        // and initView reads it on the next launch.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(AppConfig.VERSION_TIP_KEY, "displayed");
                        editor.commit();
                        versionUpdateTip.setVisibility(View.GONE);
                    }
                });
        // The tip stays visible until it has been tapped once; no stored value, or any value other
        // than "displayed", keeps it showing.
        if (versionTip == null || !versionTip.equals("displayed")) {
            versionUpdateTip.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 拉取首页数据
     */
    @Override
    protected void refreshData() {
        super.refreshData();
        // Posted rather than run inline, so the request starts after the current lifecycle
        // callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("service", "account.bulletin");
                // Shown before the call and hidden both in the success callback and in the catch,
                // so an exception thrown while sending does not leave the spinner up.
                loadingHelper.show();
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object object, Call call, Response response) {
                            super.onSuccess(object, call, response);
                            loadingHelper.hide();
                            JSONObject json = (JSONObject) object;
                            String status = json.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    JSONObject data = (JSONObject) json.get("data");
                                    // The quota is parsed as a Float and truncated toward zero, so
                                    // "1500.8" shows as 1500.
                                    int amount = Float.valueOf(data.get("quota").toString()).intValue();
                                    quotaAmountView.setText(String.valueOf(amount));
                                    // A missing key stores null here, which the borrow button
                                    // treats as not logged in.
                                    logined = (String) data.get("logined");
                                } else {
                                    String msg = json.getString("msg");
                                    sendMessage(MSG_SHOW_TOAST, msg);
                                }
                            } else {
                                sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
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
     * Does nothing once onDestroy has set the handler to null, so late network callbacks post
     * nothing.
     */
    private void sendMessage(int what, String object) {
        if (handler != null) {
            handler.obtainMessage(what, object).sendToTarget();
        }
    }

    /**
     * @param requestCode 页面请求码
     * @param resultCode  结果标识
     * @param data        回传数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every OK result, whatever its request code, marks the user as logged in without waiting
        // for the next bulletin, then goes straight to the data check.
        if (resultCode == RESULT_OK) {
            logined = "y";
            validateBorrowData();
        }
    }

    /**
     * Asks the server whether the user's borrow data is complete. Status "y" opens
     * BorrowDetailActivity, and any other non-null status opens BorrowCreditDataActivity. A
     * missing status only shows a toast and stays on this screen.
     */
    private void validateBorrowData() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("service", "borrow.dataValid");
        loadingHelper.show();
        try {
            HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                @Override
                public void onSuccess(Object object, Call call, Response response) {
                    super.onSuccess(object, call, response);
                    loadingHelper.hide();
                    JSONObject json = (JSONObject) object;
                    String status = json.getString("status");
                    if (status != null) {
                        if (status.equals("y")) {
                            navigateTo(BorrowDetailActivity.class);
                        } else {
                            navigateTo(BorrowCreditDataActivity.class);
                        }
                    } else {
                        sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                    }
                }
            });
        } catch (Exception e) {
            loadingHelper.hide();
            sendMessage(MSG_SHOW_TOAST, e.getMessage());
        }
    }

    private void bindButtonListeners() {
        showQrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(QrcodeActivity.class);
            }
        });

        borrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When not logged in, login starts with MY_INDEX_TO_LOGIN as the request code, and
                // its OK result comes back through onActivityResult.
                if (!"y".equals(logined)) {
                    startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            validateBorrowData();
                        }
                    });
                }
            }
        });
    }

    private void initBanner() {
        rollPagerView = (RollPagerView) findViewById(R.id.roll_view_pager);
        //设置切换动画时长
        rollPagerView.setAnimationDurtion(500);
        //设置适配器
        rollPagerView.setAdapter(new BorrowIndexActivity.BannerAdapter());
    }

    @Override
    protected void onDestroy() {
        // Pending runnables and messages are dropped first, so none run against a destroyed
        // activity. The handler is set to null last, so sendMessage from a late callback does
        // nothing.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    /**
     * Static banner with one page per entry in bannerImages. getCount is the array length, and
     * each position indexes the array directly, so one entry gives a single page.
     */
    private class BannerAdapter extends StaticPagerAdapter {
        //图片资源id数组
        private int[] bannerImages = {
                R.drawable.img_borrow_index_banner_0
        };

        @Override
        public View getView(ViewGroup container, int position) {
            // A new ImageView for each page, cropped so it fills the whole pager.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setImageResource(bannerImages[position]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public int getCount() {
            return bannerImages.length;
        }
    }
}
