/*
 * Lists shop props under three tabs together with the user's coin balance, and opens a buy screen
 * for a prop that is available. initView builds the views, three empty lists with their adapters,
 * and the tab and item click handlers, then picks a starting tab from the intent. Each onResume
 * calls refreshData, which fetches all props, sorts them by type into the three lists, notifies
 * the adapters and sets the balance. Results and errors reach the user through the handler, which
 * onDestroy clears and nulls.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * messageHelper, loadingHelper, the MSG_SHOW_* codes, navigateTo, navigateWithData and
 * showErrorView used below all come from the superclass.
 */
public class PropsShopActivity extends BaseActivity {

    //视图相关
    Button myPropsButton;
    Button cardAmountButton;
    Button cardPeriodButton;
    Button equipmentButton;
    TextView myCoinsBalance;
    //数据相关
    ArrayList<HashMap<String, Object>> cardAmountProps;//选项数据
    /**
     * Each tab has a list of prop maps, a ListView and an adapter. The adapters read the list
     * fields on every call, so refreshData can install new list objects and only has to notify.
     */
    ListView cardAmountListView;
    CardAmountAdapter cardAmountAdapter;
    ArrayList<HashMap<String, Object>> cardPeriodProps;//选项数据
    ListView cardPeriodListView;
    CardPeriodAdapter cardPeriodAdapter;
    ArrayList<HashMap<String, Object>> equipmentProps;//选项数据
    ListView equipmentListView;
    EquipmentAdapter equipmentAdapter;
    //View
    private Button rechargeButton;
    //逻辑相关
    private final Context context = this;
    /**
     * Built while the activity is constructed, so both these messages and the refresh Runnable
     * posted in refreshData run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String errorMessage = (String) msg.obj;
                    messageHelper.showToast(errorMessage);
                    break;
                case MSG_SHOW_ALERT:
                    String message = (String) msg.obj;
                    // Alerts are dropped once the activity is finishing, because a dialog needs a
                    // live activity window.
                    if (!PropsShopActivity.this.isFinishing()) {
                        messageHelper.showWarningDialog(context, message);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    String successMessage = (String) msg.obj;
                    messageHelper.showImageToast(successMessage);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only builds the views here; loading the data is left to onResume.
        this.initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so on returning from the buy, wallet or my-props screens the lists
        // and the balance are fetched again.
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();
        // The layout must be set before any findViewById below, and the overlay helper is then
        // bound to this layout's loading view.
        setContentView(R.layout.activity_props_shop);
        //标题设置
        super.setNavTitle(R.string.nav_title_props_shop);
        super.setupBackButton();
        //控件
        loadingHelper.setLayout((RelativeLayout) this.findViewById(R.id.layout_loading));
        this.cardAmountButton = (Button) findViewById(R.id.btn_card_amount);
        this.cardPeriodButton = (Button) findViewById(R.id.btn_card_period);
        this.equipmentButton = (Button) findViewById(R.id.btn_equipment);
        this.myCoinsBalance = (TextView) findViewById(R.id.my_coins_balance);
        this.rechargeButton = (Button) findViewById(R.id.btn_recharge);
        this.rechargeButton.setOnClickListener(new View.OnClickListener() {  //给rechargeButton添加点击响应事件
            @Override
            public void onClick(View v) {
                PropsShopActivity.this.navigateTo(MyWalletActivity.class);
            }
        });
        this.myPropsButton = (Button) findViewById(R.id.btn_my_props);
        this.myPropsButton.setOnClickListener(new View.OnClickListener() {  //给myPropsButton添加点击响应事件
            @Override
            public void onClick(View v) {
                PropsShopActivity.this.navigateTo(MyPropsActivity.class);
            }
        });
        //listview
        // 获取ListView对象
        this.cardAmountListView = (ListView) findViewById(R.id.props_card_amount_listview);
        // The list exists before setAdapter, because ListView asks for the count as soon as an
        // adapter is set and this adapter reads the field.
        cardAmountProps = new ArrayList<>();
        //生成适配器
        cardAmountAdapter = new CardAmountAdapter(this);
        //设置Adapter
        cardAmountListView.setAdapter(cardAmountAdapter);
        cardAmountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The prop is taken from the tab's list by position. It must carry a status, since
                // toString is called on it. Status 1 opens the buy screen with the prop as JSON,
                // and any other status shows an alert.
                HashMap<String, Object> item = cardAmountProps.get(position);
                if (item.get("status").toString().equals("1")) {
                    navigateWithData(PropBuyActivity.class, new JSONObject(item));
                } else {
                    postMessage(MSG_SHOW_ALERT, "很抱歉，该道具暂未开放，敬请期待！");
                }
            }
        });
        //listview
        // 获取ListView对象
        this.cardPeriodListView = (ListView) findViewById(R.id.props_card_period_listview);
        // Same setup as the cardAmount tab, for type 2 props.
        cardPeriodProps = new ArrayList<>();
        //生成适配器
        cardPeriodAdapter = new CardPeriodAdapter(this);
        //设置Adapter
        cardPeriodListView.setAdapter(cardPeriodAdapter);
        cardPeriodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> item = cardPeriodProps.get(position);
                if (item.get("status").toString().equals("1")) {
                    navigateWithData(PropBuyActivity.class, new JSONObject(item));
                } else {
                    postMessage(MSG_SHOW_ALERT, "很抱歉，该道具暂未开放，敬请期待！");
                }
            }
        });
        //listview
        // 获取ListView对象
        this.equipmentListView = (ListView) findViewById(R.id.props_equipment_listview);
        // Same setup again, for type 3 props.
        equipmentProps = new ArrayList<>();
        //生成适配器
        equipmentAdapter = new EquipmentAdapter(this);
        //设置Adapter
        equipmentListView.setAdapter(equipmentAdapter);
        equipmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> item = equipmentProps.get(position);
                if (item.get("status").toString().equals("1")) {
                    navigateWithData(PropBuyActivity.class, new JSONObject(item));
                } else {
                    postMessage(MSG_SHOW_ALERT, "很抱歉，该道具暂未开放，敬请期待！");
                }
            }
        });
        //tabs
        this.cardAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabs("1");
            }
        });
        this.cardPeriodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabs("2");
            }
        });
        this.equipmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabs("3");
            }
        });

        //获取数据
        Bundle formData = this.getIntent().getExtras();
        //数据不为空
        HashMap<String, Object> infoData;
        // With no extras or no data entry, updateTabs is not called and the layout's own initial
        // styling and visibility stand; a data map without a type opens tab 1.
        if (formData != null && formData.get("data") != null) {
            infoData = (HashMap<String, Object>) formData.get("data");
            // For example, data {type: 3} selects the equipment tab, while {type: 7} matches no
            // case in updateTabs and changes nothing.
            String type = infoData.get("type") == null ? "1" : infoData.get("type").toString();
            updateTabs(type);
        }
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // The overlay is shown now and hidden either in onSuccess or in the catch.
        loadingHelper.show();
        // The request is posted to the handler, so it starts on a later turn of the main loop,
        // after onResume has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("service", "props.propsList");
                try {
                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object json, Call call, Response response) {
                            super.onSuccess(json, call, response);
                            loadingHelper.hide();
                            JSONObject res = (JSONObject) json;
                            // Status y means success. Any other non-null status shows the server's
                            // msg as a toast, and a null status shows a fixed data-error toast.
                            // Both failure paths leave the current lists and balance unchanged.
                            String status = res.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    JSONObject data = res.getJSONObject("data");
                                    JSONArray propDataList = data.getJSONArray("props");
                                    // Fresh lists replace the old ones instead of clearing them;
                                    // because the adapters read the fields, the old rows disappear
                                    // at notifyDataSetChanged.
                                    cardAmountProps = new ArrayList<>();
                                    cardPeriodProps = new ArrayList<>();
                                    equipmentProps = new ArrayList<>();
                                    for (int i = 0; i < propDataList.size(); i++) {
                                        JSONObject propData = propDataList.getJSONObject(i);
                                        // Every field is stored as a string, which is why item
                                        // clicks compare status with "1".
                                        HashMap<String, Object> prop = new HashMap<>();
                                        prop.put("image", propData.getString("image"));
                                        prop.put("price", propData.getString("price"));
                                        prop.put("prop_id", propData.getString("prop_id"));
                                        prop.put("status", propData.getString("status"));
                                        prop.put("name", propData.getString("name"));
                                        prop.put("type", propData.getString("type"));
                                        prop.put("value", propData.getString("value"));
                                        // Props are sorted by numeric type. getIntValue gives 0
                                        // for a missing type, so such a prop, like any value
                                        // outside 1 to 3, lands in none of the lists. Example:
                                        // types 1, 3, 1 give two cardAmount rows, no cardPeriod
                                        // rows and one equipment row.
                                        if (propData.getIntValue("type") == 1) {
                                            cardAmountProps.add(prop);
                                        } else if (propData.getIntValue("type") == 2) {
                                            cardPeriodProps.add(prop);
                                        } else if (propData.getIntValue("type") == 3) {
                                            equipmentProps.add(prop);
                                        }
                                    }
                                    // Each adapter is notified, so its ListView reads the count
                                    // and rows again from the new lists.
                                    cardAmountAdapter.notifyDataSetChanged();
                                    cardPeriodAdapter.notifyDataSetChanged();
                                    equipmentAdapter.notifyDataSetChanged();
                                    // The balance is shown exactly as the server's text.
                                    myCoinsBalance.setText(data.getString("balance"));
                                } else {
                                    postMessage(MSG_SHOW_TOAST, res.getString("msg"));
                                }
                            } else {
                                postMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the request reach this catch; they
                    // switch to the inherited error view instead of a toast.
                    loadingHelper.hide();
                    showErrorView(e.getMessage());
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
        // handler is null after onDestroy, so replies that arrive later are ignored.
        if (handler != null) {
            handler.obtainMessage(type, msg).sendToTarget();
        }
    }

    /**
     * 更新Tab栏
     */
    private void updateTabs(String type) {
        // The selected tab gets the primary text color and the bordered background, while the
        // other two get the tab color and a transparent background. Only the selected ListView
        // stays visible. Any code other than "1", "2" or "3" leaves the tabs as they are.
        switch (type) {
            case "1":
                this.cardPeriodButton.setTextColor(getResources().getColor(R.color.color_props_tab));
                this.cardAmountButton.setTextColor(getResources().getColor(R.color.color_primary));
                this.equipmentButton.setTextColor(getResources().getColor(R.color.color_props_tab));
                this.cardAmountButton.setBackgroundResource(R.drawable.border_props_tab);
                this.cardPeriodButton.setBackgroundResource(R.color.color_transparent);
                this.equipmentButton.setBackgroundResource(R.color.color_transparent);
                this.cardPeriodListView.setVisibility(View.GONE);
                this.cardAmountListView.setVisibility(View.VISIBLE);
                this.equipmentListView.setVisibility(View.GONE);
                break;
            case "2":
                this.cardAmountButton.setTextColor(getResources().getColor(R.color.color_props_tab));
                this.cardPeriodButton.setTextColor(getResources().getColor(R.color.color_primary));
                this.equipmentButton.setTextColor(getResources().getColor(R.color.color_props_tab));
                this.cardPeriodButton.setBackgroundResource(R.drawable.border_props_tab);
                this.cardAmountButton.setBackgroundResource(R.color.color_transparent);
                this.equipmentButton.setBackgroundResource(R.color.color_transparent);
                this.cardAmountListView.setVisibility(View.GONE);
                this.cardPeriodListView.setVisibility(View.VISIBLE);
                this.equipmentListView.setVisibility(View.GONE);
                break;
            case "3":
                this.cardAmountButton.setTextColor(getResources().getColor(R.color.color_props_tab));
                this.equipmentButton.setTextColor(getResources().getColor(R.color.color_primary));
                this.cardPeriodButton.setTextColor(getResources().getColor(R.color.color_props_tab));
                this.equipmentButton.setBackgroundResource(R.drawable.border_props_tab);
                this.cardAmountButton.setBackgroundResource(R.color.color_transparent);
                this.cardPeriodButton.setBackgroundResource(R.color.color_transparent);
                this.cardAmountListView.setVisibility(View.GONE);
                this.equipmentListView.setVisibility(View.VISIBLE);
                this.cardPeriodListView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes queued messages and also the refresh Runnable if it has not run yet, then hides
        // the overlay; handler is nulled last so postMessage drops late replies.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    /**
     * Stored as the row's tag, so a recycled row reuses its image view without another
     * findViewById.
     */
    public final class PropViewHolder {//View存储工具
        public ImageView propImage;
    }

    /**
     * ListView 适配器*
     */
    public class CardAmountAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CardAmountAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The field is read on each call, so the count follows whatever list refreshData last
            // installed.
            return cardAmountProps.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null; the click listener takes the prop straight from cardAmountProps by
            // position.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final PropViewHolder viewHolder;
            // A row is inflated only when there is none to recycle, and a recycled row brings its
            // holder from the tag.
            if (convertView == null) {
                viewHolder = new PropViewHolder();
                convertView = inflater.inflate(R.layout.listview_props, null);
                viewHolder.propImage = (ImageView) convertView
                        .findViewById(R.id.prop_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PropViewHolder) convertView.getTag();
            }
            // Only the image is bound. The drawable name is img_prop_ plus the prop's image value,
            // so 12 gives img_prop_12.
            viewHolder.propImage.setImageResource(getResources().getIdentifier("img_prop_" + cardAmountProps.get(position).get("image"), "drawable", getPackageName()));//赋值
            return convertView;
        }
    }

    /**
     * ListView 适配器*
     */
    public class CardPeriodAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Works like CardAmountAdapter, but every call reads cardPeriodProps.
         */
        public CardPeriodAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return cardPeriodProps.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final PropViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new PropViewHolder();
                convertView = inflater.inflate(R.layout.listview_props, null);
                viewHolder.propImage = (ImageView) convertView
                        .findViewById(R.id.prop_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PropViewHolder) convertView.getTag();
            }
            // Same name lookup as the cardAmount rows, using the cardPeriod prop at this position.
            viewHolder.propImage.setImageResource(getResources().getIdentifier("img_prop_" + cardPeriodProps.get(position).get("image"), "drawable", getPackageName()));//赋值
            return convertView;
        }
    }

    /**
     * ListView 适配器*
     */
    public class EquipmentAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Works like CardAmountAdapter, but every call reads equipmentProps.
         */
        public EquipmentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return equipmentProps.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final PropViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new PropViewHolder();
                convertView = inflater.inflate(R.layout.listview_props, null);
                viewHolder.propImage = (ImageView) convertView
                        .findViewById(R.id.prop_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PropViewHolder) convertView.getTag();
            }
            // Same name lookup as the cardAmount rows, using the equipment prop at this position.
            viewHolder.propImage.setImageResource(getResources().getIdentifier("img_prop_" + equipmentProps.get(position).get("image"), "drawable", getPackageName()));//赋值
            return convertView;
        }
    }

}
