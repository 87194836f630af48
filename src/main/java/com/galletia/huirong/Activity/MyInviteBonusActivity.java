/*
 * Shows the user's invite bonus summary from the invite.myBonus service and gates the withdraw
 * action on it. Data reloads on every onResume, so the figures update after the user returns from
 * another screen. The success callback fills the counters and amounts and builds the withdrawal
 * tip text. It keeps the whole data object in bonusInfo and enables the withdraw button only when
 * bonus_balance is at least withdraw_min. The withdraw click re-checks that bonusInfo is loaded,
 * that a bank name is set and that the balance reaches the minimum before it passes bonusInfo to
 * the withdraw screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 邀请有奖页面
 */
public class MyInviteBonusActivity extends BaseActivity{

    private final Context context = this;
    /**
     * Created in initView, which onCreate runs before onResume calls refreshData, so refreshData
     * can always post to it; onDestroy sets it back to null.
     */
    private Handler handler;

    TextView invitedMonthText;
    TextView invitedTotalText;
    TextView balanceText;
    TextView bonusTotalText;
    TextView withdrawnText;
    Button withdrawButton;
    TextView withdrawTipText;

    /**
     * The data object from the last successful invite.myBonus response, or null until one arrives.
     * The withdraw click reads it and forwards it to MyInviteBonusWithdrawActivity.
     */
    JSONObject bonusInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_my_invite_bonus);
        super.setNavTitle(R.string.nav_title_my_invite_bonus);
        super.setupBackButton();

        // Shows toasts sent through postMessage; an alert is skipped while the activity is
        // finishing.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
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

        // refreshData shows the loader on this layout, and the callback or the catch hides it.
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        invitedMonthText = (TextView) findViewById(R.id.invited_people_current_month);
        invitedTotalText = (TextView) findViewById(R.id.invited_people_total);
        balanceText = (TextView) findViewById(R.id.bonus_balance);
        bonusTotalText = (TextView) findViewById(R.id.bonus_total);
        withdrawnText = (TextView) findViewById(R.id.already_withdraw);
        withdrawButton = (Button) findViewById(R.id.btn_withdraw);
        withdrawTipText = (TextView) findViewById(R.id.tip_withdraw);

        //奖励记录跳转事件
        findViewById(R.id.btn_bonus_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(MyInviteBonusHistoryActivity.class);
            }
        });

        //申请提现
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before the first response does nothing. Without a bank name the user
                // gets a toast. With one, the screen opens only if the balance meets the minimum:
                // bonus_balance "120.5" against withdraw_min "100" opens it, while "80" stays on
                // this screen with no message.
                if(bonusInfo != null){
                    if(bonusInfo.getString("bank_name") != null && !bonusInfo.getString("bank_name").equals("")){
                        if(Float.parseFloat(bonusInfo.getString("bonus_balance")) >=
                                Float.parseFloat(bonusInfo.getString("withdraw_min"))){
                            navigateWithData(MyInviteBonusWithdrawActivity.class, bonusInfo);
                        }
                    }else{
                        postMessage(MSG_SHOW_TOAST,"您还没有绑定银行卡，绑卡后才能提现哦！");
                    }
                }
            }
        });
    }


    @Override
    protected void refreshData() {
        super.refreshData();
        loadingHelper.show();
        // The request starts from a Runnable posted to handler; onDestroy removes it if it is
        // still pending.
        handler.post(new Runnable() {

            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("service", "invite.myBonus");
                try {
                    // Exceptions thrown while this call runs go to the catch below, which hides
                    // the loader and shows the error view.
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object obj, Call call, Response response) {
                            super.onSuccess(obj, call, response);
                            loadingHelper.hide();

                            JSONObject objstate = JSONObject.class.cast(obj);
                            // Status "y" means success. Any other value is a refusal that carries
                            // a msg, and a missing status gives a generic data error toast.
                            String status = objstate.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    JSONObject json = objstate.getJSONObject("data");
                                    // Kept whole so the withdraw click can re-check bank_name,
                                    // bonus_balance and withdraw_min and forward the same data.
                                    bonusInfo = json;
                                    //设置数据
                                    invitedMonthText.setText("本月成功邀请" + json.getString("invited_current_month") + "人");
                                    invitedTotalText.setText("共邀请" + json.getString("invited_total") + "人");
                                    balanceText.setText("¥" + json.getString("bonus_balance"));
                                    bonusTotalText.setText("¥" + json.getString("bonus_total"));
                                    withdrawnText.setText("¥" + json.getString("bonus_withdraw"));
                                    // withdraw_min and fee are inserted exactly as returned; with
                                    // withdraw_min "50" and fee "2", the first two rules quote 50
                                    // and 2.
                                    withdrawTipText.setText("提现说明：\n\n1.  当累计奖金超过" + json.getString("withdraw_min") +
                                            "元时即可全额提取\n2. 每笔提款将收取" + json.getString("fee") +
                                            "元的平台手续费\n3. 提现申请在审核人员审核完毕后，当天即可放款到账\n4. " +
                                            "审核时间为早上10点至下午5点\n5. 如需修改申请，请联系在线客服");

                                    //设置按钮状态
                                    if(Float.parseFloat(json.getString("bonus_balance")) >=
                                            Float.parseFloat(json.getString("withdraw_min"))){
                                        // Both sides are parsed as floats: a balance of "30"
                                        // against a minimum of "50" disables the button, and "50"
                                        // against "50" enables it.
                                        withdrawButton.setEnabled(true);
                                    }else{
                                        withdrawButton.setEnabled(false);
                                    }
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
     * Drops the message once onDestroy has nulled the handler, so late callbacks show nothing.
     */
    private void postMessage(int msgCode, String msg) {
        if (handler != null) {
            handler.obtainMessage(msgCode, msg).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending Runnables and toasts are removed before the reference is dropped, because
        // nothing could clear them afterwards.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

}
