/*
 * Shows one owned prop passed in through the intent and lets the user convert it with a single
 * server request. onCreate reads the prop map from the extras, fills the image, name and cost
 * views, and wires the close and convert buttons. The convert click shows the loading overlay and
 * sends the request. The reply is routed as a message to the handler, which shows a toast, an
 * image toast or a warning dialog on the thread that built the activity. onDestroy clears queued
 * messages and nulls the handler, so postMessage drops any reply that arrives later.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.Utils.LoadingOverlay;
import com.galletia.huirong.Utils.ToastUtils;
import com.galletia.huirong.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class PropConvertActivity extends Activity {

    /**
     * Handler message codes: MSG_ERROR shows a plain toast, MSG_NOTICE a warning dialog and
     * MSG_SUCCESS an image toast, each taking its text from msg.obj.
     */
    public static final int MSG_ERROR = 800;
    public static final int MSG_NOTICE = 801;
    public static final int MSG_SUCCESS = 802;

    protected Typeface iconTypeface;
    ImageView propImage;
    TextView propName;
    TextView propPrice;
    Button convertButton;
    Button closeButton;
    //数据
    HashMap<String, Object> propData;
    //声音
    MediaPlayer coinSound;


    /**
     * The activity itself is kept as a context because the warning dialog needs an activity
     * window, while the toast helper is given the application context.
     */
    private final Context activityContext = this;
    //工具方法
    private ToastUtils messageHelper;
    private LoadingOverlay loadingHelper;
    //Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ERROR:
                    String errorMessage = (String) msg.obj;
                    messageHelper.showToast(errorMessage);
                    break;
                case MSG_NOTICE:
                    String message = (String) msg.obj;
                    // A notice that arrives while the screen is finishing is dropped, since a
                    // dialog cannot be attached to a window that is going away.
                    if (!PropConvertActivity.this.isFinishing()) {
                        messageHelper.showWarningDialog(activityContext, message);
                    }
                    break;
                case MSG_SUCCESS:
                    String successMessage = (String) msg.obj;
                    messageHelper.showImageToast(successMessage);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 消除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.iconTypeface = AppConfig.loadTypeface(getAssets(), "fonts/iconfont.ttf");

        // Content is set only after the no-title feature was requested, because Android refuses
        // window features once content exists.
        setContentView(R.layout.activity_prop_convert);

        messageHelper = ToastUtils.getInstance();
        // The toast helper gets the application context, while dialogs later receive
        // activityContext.
        messageHelper.context = getApplicationContext();
        loadingHelper = LoadingOverlay.getInstance();
        // The overlay helper from getInstance is pointed at this screen's loading layout before
        // any show or hide call below.
        loadingHelper.setLayout((RelativeLayout) this.findViewById(R.id.layout_loading));

        //获取数据
        Bundle formData = this.getIntent().getExtras();
        // The caller must pass a map under "data" with image, name, cost and user_prop_id; missing
        // extras, name or cost throws here or just below.
        this.propData = (HashMap<String, Object>) formData.get("data");
        this.propImage = (ImageView) findViewById(R.id.prop_image);
        this.propName = (TextView) findViewById(R.id.prop_name);
        this.propPrice = (TextView) findViewById(R.id.prop_price);
        this.convertButton = (Button) findViewById(R.id.btn_convert);
        //填充数据
        this.propImage.setImageResource(getResources().getIdentifier("img_prop_" + propData.get("image"), "drawable", getPackageName()));//赋值
        this.propName.setText(propData.get("name").toString());
        this.propPrice.setText(propData.get("cost").toString());
        //设置关闭按钮
        this.closeButton = (Button) findViewById(R.id.btn_dialog_close);
        this.closeButton.setTypeface(iconTypeface);
        //设置监听器
        this.closeButton.setOnClickListener(new View.OnClickListener() {   //给closeButton添加点击响应事件
            @Override
            public void onClick(View v) {
                PropConvertActivity.this.finish();
            }
        });
        this.convertButton.setOnClickListener(new View.OnClickListener() {   //给convertButton添加点击响应事件
            @Override
            public void onClick(View v) {
                // The request names the server service and the owned prop to convert, taken from
                // the map read in onCreate.
                Map<String, Object> params = new HashMap<>();
                params.put("service", "props.propConvert");
                params.put("user_prop_id", PropConvertActivity.this.propData.get("user_prop_id"));
                // The overlay is shown before sending and hidden either in onSuccess or in the
                // catch below.
                loadingHelper.show();
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(activityContext) {
                        @Override
                        public void onSuccess(Object json, Call call, Response response) {
                            super.onSuccess(json, call, response);
                            loadingHelper.hide();
                            JSONObject res = (JSONObject) json;
                            String msg = res.getString("msg");
                            // Any non-null status other than n counts as success: the coin sound
                            // plays, the image toast is queued and the screen closes. A status of
                            // n keeps the screen open with a warning dialog, and a missing status
                            // shows a fixed data-error toast.
                            if (res.getString("status") != null) {
                                if (res.get("status").equals("n")) {
                                    postMessage(MSG_NOTICE, msg);
                                } else {
                                    playCoinSound();
                                    postMessage(MSG_SUCCESS, msg);
                                    PropConvertActivity.this.finish();
                                }
                            } else {
                                postMessage(MSG_ERROR, "数据错误，请重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the request land here; the overlay is
                    // hidden and the exception text is shown as a toast.
                    loadingHelper.hide();
                    postMessage(MSG_ERROR, e.getMessage());
                }
            }
        });
    }

    /**
     * 提交数据到Handler
     *
     * @param type 消息类型
     * @param msg  消息内容
     */
    private void postMessage(int type, String msg) {
        // handler is null once onDestroy has run, so a late reply is ignored rather than
        // dereferencing null.
        if (handler != null) {
            handler.obtainMessage(type, msg).sendToTarget();
        }
    }

    public void playCoinSound() {
        // A new player is created on every call, and the field keeps only the last one; each is
        // released when its sound ends.
        this.coinSound = MediaPlayer.create(getApplicationContext(), R.raw.coin);
        // Nothing here ties the player to this activity, so a sound started just before finish()
        // is not stopped by onDestroy.
        this.coinSound.start();
        this.coinSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Queued messages are removed first, then the overlay is hidden; handler is nulled last,
        // which turns postMessage into a no-op.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
}
