/*
 * Shows a purchase dialog for one prop passed as the intent's "data" map, reading its image, name,
 * price and prop_id. Pressing buy posts prop_id to the "props.propBuy" service behind the loading
 * overlay. A status of "n" shows a warning dialog, any other non-null status shows an image toast
 * and finishes, and a missing status toasts a retry prompt. Every message goes through the
 * handler, which onDestroy clears and nulls.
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

public class PropBuyActivity extends Activity {
    /**
     * The values match MyWalletCoinRechargeActivity's, but they are read only by this class's
     * handler.
     */
    public static final int MSG_TOAST = 800;
    public static final int MSG_DIALOG = 801;
    public static final int MSG_SUCCESS = 802;

    ImageView propImage;
    TextView nameText;
    TextView priceText;
    Button buyButton;
    Button closeButton;

    protected Typeface iconFont;

    private ToastUtils messageHelper;
    private LoadingOverlay loadingHelper;

    /**
     * Must hold "image", "name", "price" and "prop_id"; onCreate reads the first three and the buy
     * button sends the last.
     */
    HashMap<String, Object> propData;

    // 允许当前Activity被访问
    private final Context activityContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // load icon fonts
        iconFont = AppConfig.loadTypeface(getAssets(),"fonts/iconfont.ttf");

        // load layout
        this.setContentView(R.layout.activity_prop_buy);

        // helpers
        messageHelper = ToastUtils.getInstance();
        messageHelper.context = getApplicationContext();
        loadingHelper = LoadingOverlay.getInstance();
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        // 获取需要显示的数据
        propData = (HashMap<String, Object>) getIntent().getExtras().get("data");
        propImage = (ImageView)findViewById(R.id.prop_image);
        nameText = (TextView)findViewById(R.id.prop_name);
        priceText = (TextView)findViewById(R.id.prop_price);
        buyButton = (Button)findViewById(R.id.btn_buy);

        // Builds a drawable name from the image value, e.g. "3" becomes img_prop_3; getIdentifier
        // returns 0 when no drawable has that name.
        propImage.setImageResource(getResources().getIdentifier("img_prop_" + propData.get("image"), "drawable", getPackageName()));
        nameText.setText(propData.get("name").toString());
        priceText.setText(propData.get("price").toString());

        closeButton = (Button) findViewById(R.id.btn_dialog_close);
        closeButton.setTypeface(iconFont);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> params = new HashMap<>();
                params.put("service", "props.propBuy");
                // Sent exactly as it came in the intent map, with no conversion.
                params.put("prop_id", propData.get("prop_id"));

                loadingHelper.show();
                try {

                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(activityContext) {
                        @Override
                        public void onSuccess(Object data, Call call, Response response) {
                            super.onSuccess(data, call, response);

                            loadingHelper.hide();

                            JSONObject rs = (JSONObject) data;
                            String msg = rs.getString("msg");
                            // "n" means failure and is shown as a dialog; any other non-null
                            // status is treated as success.
                            if (rs.getString("status") != null) {
                                if ((rs.get("status")).equals("n")) {
                                    postMessage(MSG_DIALOG, msg);
                                } else {
                                    postMessage(MSG_SUCCESS, msg);
                                    // The message is queued before finish() so that it is posted
                                    // while the handler is still set.
                                    finish();
                                }
                            } else {
                                postMessage(MSG_TOAST, "数据错误，请重试！");
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Reached only by exceptions thrown while starting the request; the overlay is
                    // hidden and the exception's message is toasted.
                    loadingHelper.hide();
                    postMessage(MSG_TOAST, ex.getMessage());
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
                    // Dialogs are skipped while finishing, since they need a live activity window.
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

    private void postMessage(int what, String text) {
        // The handler is null after onDestroy, so late callbacks post nothing.
        if (handler != null) {
            handler.obtainMessage(what, text).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears pending messages and hides the shared overlay before nulling the handler.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
}
