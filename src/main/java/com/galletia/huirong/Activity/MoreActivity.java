/*
 * Shows the "more" tab screen: menu buttons that open the about and invite screens, call
 * startServiceChat, or open the download link, plus a daily coin sign-in panel. Each time the
 * screen resumes, refreshData posts a status request for the account.signDaily service and uses
 * the reply to switch between the sign button layout and the coin info layout. Tapping the sign
 * button sends the same service with act=sign, updates the coin text, and plays a sound with a
 * three-part coin animation. The shared handler runs both requests on the thread that created it
 * and turns queued messages into toasts or dialogs; onDestroy clears it and sets it to null, after
 * which sendMessage drops new messages.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The five view fields are bound in initView and are only usable after it has called
 * setContentView; the server callbacks write to them.
 */
public class MoreActivity extends BaseActivity {
    TextView coinNumber;
    TextView coinAnimation;
    Button signButton;
    LinearLayout signLayout;
    LinearLayout signInfoLayout;
    /**
     * Lets the anonymous handler and callbacks pass the activity as a Context without writing
     * MoreActivity.this.
     */
    private final Context context = this;
    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity; refreshData and signDaily post their work to it, and sendMessage
     * queues UI feedback on it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case casts msg.obj to String, so senders must pass text as the object, as
            // sendMessage does; unknown ids fall to default and are ignored.
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String msg_str = (String) msg.obj;
                    messageHelper.showToast(msg_str);
                    break;
                case MSG_SHOW_ALERT:
                    String alertText = (String) msg.obj;
                    // A dialog cannot be attached to a window that is going away, so the alert is
                    // skipped once the activity is finishing.
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, alertText);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    String successText = (String) msg.obj;
                    messageHelper.showImageToast(successText);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 初始化窗口
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views and listeners are set up once here; the data load is left to onResume.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The sign-in state is queried again each time the screen comes back to the front,
        // including on return from screens opened from here.
        refreshData();
    }

    /**
     * 初始化视图控件
     */
    @Override
    protected void initView() {
        super.initView();

        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_more);

        super.setNavTitle(R.string.nav_title_more);

        super.selectBottomTab(3);

        // 实例化并传入loading组容器布局
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        Button btnAbout = (Button) findViewById(R.id.btn_menu_about);

        TextView txtVersionName = (TextView) findViewById(R.id.app_version);

        Button btnCustomerService = (Button) findViewById(R.id.btn_menu_custom_service);

        Button btnUserRecommend = (Button) findViewById(R.id.btn_menu_invite);

        Button btnDownload = (Button) findViewById(R.id.btn_menu_download);
        txtVersionName.setText("V " + AppConfig.versionName);

        signLayout = (LinearLayout) findViewById(R.id.layout_coin_sign);

        signInfoLayout = (LinearLayout) findViewById(R.id.layout_coin_sign_info);
        signButton = (Button) findViewById(R.id.btn_coin_sign);
        coinNumber = (TextView) findViewById(R.id.txt_coin_number);

        coinAnimation = (TextView) findViewById(R.id.txt_coin_animation);
        // The font is read from the app's assets and applied only to the floating "+coin" text
        // that playSignAnimation moves.
        Typeface typeFace =Typeface.createFromAsset(this.getAssets(),"fonts/georgiaz.ttf");
        coinAnimation.setTypeface(typeFace);

        // 关于
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreActivity.this.navigateTo(AboutActivity.class);
            }
        });

        // 客服
        btnCustomerService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreActivity.this.startServiceChat();
            }
        });

        // 推荐
        btnUserRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreActivity.this.navigateTo(MyInviteActivity.class);
            }
        });

        // 下载
        final Activity activity = this;
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DOWNLOAD_URL is handed to whichever installed app handles ACTION_VIEW for that
                // URI; this activity does not download anything itself.
                Uri uri = Uri.parse(AppConfig.DOWNLOAD_URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });

        // 每日签到
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreActivity.this.signDaily();
            }
        });
    }

    /**
     * 查询今日签到状态
     */
    @Override
    protected void refreshData() {
        super.refreshData();

        // Posting instead of calling directly defers the request until the current message, such
        // as the onResume call, has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 请求参数
                Map<String, Object> params = new HashMap<>();
                // Without "act" this service only reports today's sign state; signDaily sends
                // the same service with act=sign.
                params.put("service", "account.signDaily");
                // 启动Loading
                loadingHelper.show();
                try {
                    // The catch below only sees exceptions thrown while starting the request;
                    // replies arrive later through this callback.
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object json, Call call, Response response) {
                            super.onSuccess(json, call, response);

                            // 隐藏Loading组件
                            loadingHelper.hide();

                            // 解析Json
                            JSONObject jsonResult = (JSONObject) json;
                            // A reply with no status field counts as bad data and only produces a
                            // toast; both layouts keep their current visibility.
                            String status = jsonResult.getString("status");
                            if (status != null) {
                                // "y" means today's sign-in is already done: the total comes from
                                // data.coin plus COIN_UNIT, so coin "35" shows "35" followed by
                                // the unit, and the info layout replaces the sign button.
                                if (status.equals("y")) {
                                    JSONObject dataObj = jsonResult.getJSONObject("data");
                                    coinNumber.setText(dataObj.getString("coin") + AppConfig.COIN_UNIT);
                                    signLayout.setVisibility(View.GONE);
                                    signInfoLayout.setVisibility(View.VISIBLE);
                                } else {
                                    // 显示签到页面
                                    signLayout.setVisibility(View.VISIBLE);
                                    signInfoLayout.setVisibility(View.GONE);

                                }
                            } else {
                                sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // 隐藏Loading组件
                    loadingHelper.hide();
                    // 显示错误信息
                    showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * 发送Handler消息
     *
     * @param msgId 消息类型
     * @param msgText 消息内容
     */
    private void sendMessage(int msgId, String msgText) {
        // The handler is null after onDestroy, so late callbacks do not post to it.
        if (handler != null) {
            handler.obtainMessage(msgId, msgText).sendToTarget();
        }
    }

    /**
     * 每日签到
     */
    private void signDaily() {
        // Follows the same flow as refreshData, but the added act=sign makes the request perform
        // the sign-in instead of only reporting its state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 请求参数
                Map<String, Object> params = new HashMap<>();
                params.put("service", "account.signDaily");
                params.put("act", "sign");
                // 启动Loading
                loadingHelper.show();
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object json, Call call, Response response) {
                            super.onSuccess(json, call, response);

                            // 隐藏Loading组件
                            loadingHelper.hide();

                            // 解析Json
                            JSONObject jsonResult = (JSONObject) json;
                            String status = jsonResult.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    // Unlike the status reply, this reply has coin at the top
                                    // level rather than inside data. The same value fills both the
                                    // total text and the animation text, so coin "10" shows "10"
                                    // plus COIN_UNIT and "+10".
                                    coinNumber.setText(jsonResult.getString("coin") + AppConfig.COIN_UNIT);
                                    signLayout.setVisibility(View.GONE);
                                    signInfoLayout.setVisibility(View.VISIBLE);
                                    coinAnimation.setText("+" + jsonResult.getString("coin"));
                                    playSignAnimation();
                                } else {
                                    // On failure the server's msg is toasted first. Errcode 401
                                    // then also opens the login screen with MY_INDEX_TO_LOGIN as
                                    // the request code; other codes only show the toast.
                                    sendMessage(MSG_SHOW_TOAST, jsonResult.getString("msg"));
                                    // 未认证登录
                                    if (jsonResult.getIntValue("errcode") == 401) {
                                        // 跳转登录页面
                                        startLoginForResult(AppConfig.MY_INDEX_TO_LOGIN);
                                    }
                                }
                            } else {
                                sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // 隐藏Loading组件
                    loadingHelper.hide();
                    // 显示错误信息
                    showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * 播放签到金币音效和动画
     */
    private void playSignAnimation() {
        // Each successful sign-in creates its own player for the coin sound, and the completion
        // listener releases it once playback ends.
        MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.coin);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        // The text starts at 60 percent of the display height in pixels and rises 600 pixels, so
        // on a 1920 px tall display it moves from 1152 to 552.
        float onScreen = (float)(this.getWindowManager().getDefaultDisplay().getHeight() *0.6);
        float onScreen2 = onScreen  - 600;
        ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(coinAnimation, "translationY", onScreen,onScreen2);
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(coinAnimation, "rotation", 0, 360);
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(coinAnimation, "alpha", 1f, 0f, 1f);
        // The X and Y scale animators come in pairs, 0 to 1 for appearing and 1 to 0 for
        // vanishing, and each pair runs together so the text scales evenly.
        ObjectAnimator textScaleAnimationX = ObjectAnimator.ofFloat(coinAnimation, "scaleX", 0f, 1f);
        ObjectAnimator textScaleAnimationY = ObjectAnimator.ofFloat(coinAnimation, "scaleY", 0f, 1f);
        ObjectAnimator textScaleAnimationX2 = ObjectAnimator.ofFloat(coinAnimation, "scaleX", 1f, 0f);
        ObjectAnimator textScaleAnimationY2 = ObjectAnimator.ofFloat(coinAnimation, "scaleY", 1f, 0f);

        //动画集合，显示
        AnimatorSet scaleShowSet = new AnimatorSet();
        scaleShowSet.play(textScaleAnimationX).with(textScaleAnimationY);
        // setDuration on a set overrides its children, so every animator in these sets lasts 1000
        // ms.
        scaleShowSet.setDuration(1000);
        scaleShowSet.start();
        //动画集合，移动
        AnimatorSet scaleMoveSet = new AnimatorSet();
        // after() puts the translation first, so the rise runs from 0 to 1 s and the spin, with
        // its fade out and back in, runs from 1 to 2 s; the scale-up from scaleShowSet runs
        // alongside the rise.
        scaleMoveSet.play(rotateAnimation).with(alphaAnimation).after(translateAnimation);
        scaleMoveSet.setDuration(1000);
        scaleMoveSet.start();
        //动画集合，隐藏
        AnimatorSet scaleHideSet = new AnimatorSet();
        scaleHideSet.play(textScaleAnimationX2).with(textScaleAnimationY2);
        scaleHideSet.setDuration(1000);
        // All three sets start at the same moment, so this delay puts the shrink at 3 to 4 s,
        // after the other sets end; the text then stays at scale 0 until the next sign-in.
        scaleHideSet.setStartDelay(3000);
        scaleHideSet.start();
    }

    /**
     * Activity销毁
     */
    @Override
    protected void onDestroy() {
        // 释放资源
        handler.removeCallbacksAndMessages(null);
        // 隐藏Loading组件
        loadingHelper.hide();
        super.onDestroy();
        // Pending posts and messages were removed above; setting the handler to null afterwards
        // makes sendMessage ignore callbacks that finish after destruction.
        handler = null;
    }
}
