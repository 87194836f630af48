/*
 * Lists coin recharge packages, tracks which one is selected, and passes the choice together with
 * the user's bound bank card to MyWalletCoinRechargeActivity. Each onResume calls refreshData,
 * which requests "props.myCoins", rebuilds coinList with one package preselected, shows the
 * balance and stores bank_no, bank_mobile and bank_name. Tapping a row rebuilds coinList with only
 * that row active and updates selectedPrice and selectedCoinNumber, which the submit button reads.
 * When bankNo is empty, submit instead sends BIND_BANK_REQUEST to messageHandler, whose dialog
 * leads to MyDataBankBindActivity; returning from there resumes this screen and fetches the bank
 * fields again.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyWalletActivity extends BaseActivity {
    /**
     * Serves as a Handler message code, not an activity request code. It must differ from the
     * MSG_SHOW_* values, because all of them are case labels in one switch.
     */
    public static final int BIND_BANK_REQUEST = 812;
    private final Context context = this;
    TextView balanceText;
    ListView coinsListView;
    /**
     * One map per package, holding a Float price, Integer give and number, and an active flag of
     * "YES" or "NO".
     */
    ArrayList<HashMap<String, Object>> coinList;
    MyWalletActivity.CoinAdapter coinAdapter;
    Button submitButton;
    Button logsButton;
    /**
     * Price of the currently active package; it is set both by refreshData's default pick and by
     * row taps, and formatted with decimalFormat on submit.
     */
    Double selectedPrice = 0.0;
    /**
     * Total coins the selected package credits, which is number plus give; for example, number 100
     * with give 10 stores 110.
     */
    Integer selectedCoinNumber = 0;
    /**
     * Stays empty until a refresh stores bank_no; the submit button treats an empty bankNo as
     * having no bound card.
     */
    String bankNo = "";
    String bankMobile = "";
    String bankName = "";
    private Handler messageHandler = new Handler() {
        @Override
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
                case BIND_BANK_REQUEST:
                    if (!MyWalletActivity.this.isFinishing()) {
                        // Sent with no text, so msg.obj is not read here. The negative button only
                        // dismisses the dialog, while the positive one opens the card-binding
                        // screen.
                        new MaterialDialog.Builder(context)
                                .title(R.string.dialog_title_warning)
                                .content(R.string.dialog_content_bind_bankcard)
                                .positiveText(R.string.dialog_positive_text_bind_now)
                                .negativeText(R.string.dialog_negative_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                        MyWalletActivity.this.navigateTo(MyDataBankBindActivity.class);
                                    }
                                })
                                .show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must come before the first refreshData in onResume, because the request
        // callback writes into the views and the adapter that initView creates.
        MyWalletActivity.this.initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 每次开启该页面都重新请求数据
        this.refreshData();
    }

    @Override
    protected void initView() {
        super.initView();

        MyWalletActivity.this.setContentView(R.layout.activity_my_wallet);

        // 设置标题文字
        super.setNavTitle(R.string.nav_title_my_wallet);

        // 显示返回导航
        super.setupBackButton();

        // 初始化loading帮助类
        this.loadingHelper.setLayout((RelativeLayout) MyWalletActivity.this.findViewById(R.id.layout_loading));

        // 获取余额视图对象
        this.balanceText = (TextView) MyWalletActivity.this.findViewById(R.id.my_coins_balance);

        //  获取虚拟币列表视图对象
        this.coinsListView = (ListView) MyWalletActivity.this.findViewById(R.id.coins_listview);

        // 实例化虚拟币列表
        this.coinList = new ArrayList<>();

        // 实例化虚拟币列表适配器
        this.coinAdapter = new MyWalletActivity.CoinAdapter(MyWalletActivity.this);
        this.coinsListView.setAdapter(coinAdapter);

        // 设置列表点击事件
        this.coinsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Builds fresh maps instead of editing coinList in place. Each copy keeps price,
                // give and number and starts with active "NO", and only the tapped index is
                // flipped to "YES", so exactly one row is highlighted.
                ArrayList<HashMap<String, Object>> reloadedList = new ArrayList<>();

                // 重新加载列表，将选定列表设置为激活状态
                for (int i = 0; i < coinList.size(); i++) {
                    HashMap<String, Object> reloadedMap = new HashMap<>();

                    reloadedMap.put("price", coinList.get(i).get("price"));
                    reloadedMap.put("give", coinList.get(i).get("give"));
                    reloadedMap.put("number", coinList.get(i).get("number"));
                    reloadedMap.put("active", "NO");


                    if (i == position) {
                        reloadedMap.put("active", "YES");

                        // Map values are boxed Objects, so they pass through String before
                        // parsing: a Float 6.0 becomes "6.0" and then 6.0, and number 100 plus
                        // give 10 gives 110.
                        selectedPrice = Double.valueOf(String.valueOf(coinList.get(i).get("price")));
                        selectedCoinNumber = Integer.valueOf(String.valueOf(coinList.get(i).get("number"))) + Integer.valueOf(String.valueOf(coinList.get(i).get("give")));
                    }

                    reloadedList.add(reloadedMap);
                }

                // Reassigning the field is enough, because CoinAdapter reads coinList through the
                // outer instance on every call.
                coinList = reloadedList;

                // 刷新列表
                coinAdapter.notifyDataSetChanged();
            }
        });

        // 为提交按钮添加事件
        this.submitButton = (Button) MyWalletActivity.this.findViewById(R.id.btn_submit);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bankNo reflects the last successful refresh. An empty value shows the bind-card
                // dialog instead of continuing to the recharge page.
                if (bankNo.equals("")) {
                    MyWalletActivity.this.showMessage(BIND_BANK_REQUEST, null);
                } else {
                    JSONObject jsonObject = new JSONObject();

                    // coinPrice is sent as the formatted string and coinNumber as the combined
                    // total; both come from the last tap or, if there was none, from the refresh
                    // default.
                    jsonObject.put("coinPrice", decimalFormat.format(selectedPrice));
                    jsonObject.put("coinNumber", selectedCoinNumber);
                    jsonObject.put("bankNo", bankNo);
                    jsonObject.put("bankMobile", bankMobile);
                    jsonObject.put("bankName", bankName);

                    // 跳转到提交充值页面
                    navigateWithData(MyWalletCoinRechargeActivity.class, jsonObject);
                }
            }
        });

        // 为明细按钮添加事件
        this.logsButton = (Button) MyWalletActivity.this.findViewById(R.id.btn_wallet_logs);
        this.logsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyWalletActivity.this.navigateTo(MyWalletLogsActivity.class);
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        this.loadingHelper.show();

        // The request is queued on the main thread; onDestroy removes it if the activity is
        // destroyed before it runs.
        this.messageHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("service", "props.myCoins");

                try {
                    HttpUtils.postJson(MyWalletActivity.this.getApplication(), map, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object jsonObject, Call call, Response response) {
                            super.onSuccess(jsonObject, call, response);

                            MyWalletActivity.this.loadingHelper.hide();

                            JSONObject rs = (JSONObject) jsonObject;

                            String status = rs.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    JSONObject data = rs.getJSONObject("data");

                                    JSONArray coinArray = data.getJSONArray("coins");

                                    // Rebuilding coinList here discards any row the user tapped
                                    // earlier, so each resume resets the selection to the default
                                    // chosen below.
                                    coinList = new ArrayList<HashMap<String, Object>>();
                                    for (int i = 0; i < coinArray.size(); i++) {
                                        HashMap<String, Object> map = new HashMap<String, Object>();

                                        JSONObject coinObject = (JSONObject) coinArray.get(i);

                                        // getFloatValue and getIntValue give 0 for a missing key,
                                        // so every map holds numeric values that CoinAdapter and
                                        // the click handler can convert back.
                                        map.put("price", coinObject.getFloatValue("price"));
                                        map.put("give", coinObject.getIntValue("give"));
                                        map.put("number", coinObject.getIntValue("number"));
                                        map.put("active", "NO");

                                        // 设置第二个值为默认激活值，只有一个时为第一个
                                        if (i == Math.min(1, coinArray.size() - 1)) {
                                            // The default index is min(1, size - 1). With three
                                            // packages it selects index 1, and with a single
                                            // package it selects index 0. An empty array never
                                            // matches, so the earlier selectedPrice and
                                            // selectedCoinNumber are kept.
                                            map.put("active", "YES");

                                            selectedPrice = (double) coinObject.getFloatValue("price");
                                            selectedCoinNumber = coinObject.getIntValue("number") + coinObject.getIntValue("give");
                                        }

                                        coinList.add(map);
                                    }

                                    // 显示用户余额
                                    balanceText.setText(data.getString("balance") + "个");

                                    // 加载虚拟币列表到视图
                                    coinAdapter.notifyDataSetChanged();

                                /*
                                存储用户设置的收款银行卡信息
                                 */
                                    bankNo = data.getString("bank_no");
                                    // The bank fields are stored for the submit button, which
                                    // checks bankNo to decide between the bind dialog and the
                                    // recharge page.
                                    bankMobile = data.getString("bank_mobile");
                                    bankName = data.getString("bank_name");
                                } else {
                                    // A non-"y" status shows the server's msg as a toast, leaving
                                    // the list, the balance and the bank fields from the previous
                                    // refresh untouched.
                                    MyWalletActivity.this.showMessage(MSG_SHOW_TOAST, rs.getString("msg"));
                                }
                            } else {
                                MyWalletActivity.this.showMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches exceptions that escape postJson itself: it hides the overlay, then
                    // passes the message to showErrorView.
                    MyWalletActivity.this.loadingHelper.hide();
                    MyWalletActivity.this.showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * Sends a message code and text to messageHandler. BIND_BANK_REQUEST goes through here with a
     * null text, and calls made after onDestroy are dropped.
     */
    private void showMessage(int what, String message) {
        if (this.messageHandler != null) {
            Message msg = this.messageHandler.obtainMessage(what, message);
            msg.sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears every pending message and posted refresh before the handler is nulled, so nothing
        // queued runs against the destroyed activity.
        messageHandler.removeCallbacksAndMessages(null);
        this.loadingHelper.hide();
        super.onDestroy();
        messageHandler = null;
    }

    /**
     * Binds coinList rows into listview_coins items, reusing recycled rows through CoinViewHolder.
     * getItem returns null and getItemId returns 0, so the click handler indexes coinList
     * directly.
     */
    public class CoinAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CoinAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return coinList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyWalletActivity.CoinViewHolder holder = null;

            // A row is inflated only when no recycled view is offered; the holder tag lets a
            // reused row skip its findViewById lookups.
            if (convertView == null) {
                holder = new MyWalletActivity.CoinViewHolder();
                convertView = this.inflater.inflate(R.layout.listview_coins, null);

                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.giveText = (TextView) convertView.findViewById(R.id.give);

                holder.priceText = (TextView) convertView.findViewById(R.id.price);
                holder.totalText = (TextView) convertView.findViewById(R.id.total);

                holder.selectorLayout = (RelativeLayout) convertView.findViewById(R.id.selector);

                // 将holder绑定到convertView
                convertView.setTag(holder);
            } else {
                holder = (MyWalletActivity.CoinViewHolder) convertView.getTag();
            }

            // The title shows the base number only, while the total below adds the bonus coins.
            holder.titleText.setText(coinList.get(position).get("number") + "芝麻币");
            holder.priceText.setText("¥" + decimalFormat.format(coinList.get(position).get("price")));
            // Each boxed value is turned into a String and then parsed as an int; number 100 and
            // give 10 show the total "110".
            holder.totalText.setText(String.valueOf(Integer.valueOf(String.valueOf(coinList.get(position).get("number")))
                    + Integer.valueOf(String.valueOf(coinList.get(position).get("give")))));

            // A package whose give is 0 or less shows an empty bonus label; otherwise number 100
            // with give 10 renders as 充100送10.
            if (Integer.valueOf(String.valueOf(coinList.get(position).get("give"))) <= 0) {
                holder.giveText.setText("");
            } else {
                holder.giveText.setText("充" + coinList.get(position).get("number") + "送" + coinList.get(position).get("give"));
            }

            // Both branches set the background because a recycled row still carries the drawable
            // of the row it last showed.
            if (coinList.get(position).get("active").equals("YES")) {
                holder.selectorLayout.setBackgroundResource(R.drawable.button_coin_selector_active);
            } else {
                holder.selectorLayout.setBackgroundResource(R.drawable.button_coin_selector);
            }

            return convertView;
        }
    }

    /**
     * Caches the child views of one listview_coins row, including the layout whose background
     * marks the selection.
     */
    public final class CoinViewHolder {
        public TextView titleText;
        public TextView giveText;
        public TextView priceText;
        public TextView totalText;
        public RelativeLayout selectorLayout;
    }
}
