/*
 * Shows the user's owned props and coin balance, reloading both from the server every time the
 * screen resumes. onCreate builds the views through initView, then onResume calls refreshData,
 * which posts a request for service "props.myProps". When the status is "y", it swaps in a new
 * propList of string maps and notifies PropAdapter. The adapter reads the outer propList field on
 * every call, so replacing the list reference is enough for the ListView to pick up the new rows.
 * Tapping a row forwards that row's map as JSON to PropConvertActivity, and the recharge button
 * opens MyWalletActivity.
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

public class MyPropsActivity extends BaseActivity {
    private final Context context = this;
    TextView balanceText;
    ListView propsListView;
    /**
     * One map per owned prop, holding the server fields image, ctime, prop_id, user_prop_id, name,
     * type and cost as strings; the whole list is replaced on each successful refresh rather than
     * edited.
     */
    ArrayList<HashMap<String, Object>> propList;
    /**
     * Has no list of its own; it reads propList through the outer instance, so it stays in step
     * with whatever list the field currently holds.
     */
    MyPropsActivity.PropAdapter propAdapter;
    private Button rechargeButton;
    /**
     * Created with the activity on the main thread, so every case runs on the UI thread.
     */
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
                    // The warning dialog is skipped once the activity is finishing, because it is
                    // built on this activity's window and that window is going away.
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

        // initView must run before onResume's refreshData, because the request callback writes to
        // balanceText and propAdapter, and initView is what creates them.
        MyPropsActivity.this.initView();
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

        MyPropsActivity.this.setContentView(R.layout.activity_my_props);

        // 设置标题文字
        super.setNavTitle(R.string.nav_title_my_props);

        // 显示返回导航
        super.setupBackButton();

        // 初始化loading帮助类
        this.loadingHelper.setLayout((RelativeLayout) MyPropsActivity.this.findViewById(R.id.layout_loading));

        // 获取余额视图对象
        this.balanceText = (TextView) MyPropsActivity.this.findViewById(R.id.my_coins_balance);

        // 为充值按钮添加事件
        this.rechargeButton = (Button) MyPropsActivity.this.findViewById(R.id.btn_recharge);
        this.rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPropsActivity.this.navigateTo(MyWalletActivity.class);
            }
        });

        //  获取道具列表视图对象
        this.propsListView = (ListView) MyPropsActivity.this.findViewById(R.id.props_listview);

        // 实例化道具列表
        this.propList = new ArrayList<>();

        // 实例化道具列表适配器
        this.propAdapter = new MyPropsActivity.PropAdapter(MyPropsActivity.this);
        // The adapter's getCount reads propList, so the list is created just above, before the
        // adapter is attached to the ListView.
        this.propsListView.setAdapter(propAdapter);

        // 设置列表点击事件
        this.propsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads propList directly by position because PropAdapter.getItem returns null;
                // wrapping the map in a JSONObject passes every stored field, user_prop_id
                // included, on to PropConvertActivity.
                HashMap<String, Object> map = propList.get(position);

                JSONObject jsonObject = new JSONObject(map);

                navigateWithData(PropConvertActivity.class, jsonObject);
            }
        });

    }

    @Override
    protected void refreshData() {
        super.refreshData();

        // The loading overlay shown here is hidden again either in onSuccess or in the catch block
        // below.
        this.loadingHelper.show();

        // Posting to messageHandler queues the request on the main thread behind any messages
        // already pending; onDestroy's removeCallbacksAndMessages discards it if the activity is
        // torn down before it runs.
        this.messageHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("service", "props.myProps");

                try {
                    HttpUtils.postJson(MyPropsActivity.this.getApplication(), map, new JsonDecryptCallback(context) {
                        @Override
                        public void onSuccess(Object jsonObject, Call call, Response response) {
                            super.onSuccess(jsonObject, call, response);

                            MyPropsActivity.this.loadingHelper.hide();

                            // A status of "y" means success; any other non-null status carries the
                            // server's explanation in "msg", and a missing status gets a fixed
                            // retry message instead.
                            JSONObject rs = (JSONObject) jsonObject;

                            String status = rs.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    JSONObject data = rs.getJSONObject("data");

                                    JSONArray propArray = data.getJSONArray("props");

                                    // The new list is assigned to the field before
                                    // notifyDataSetChanged, so the adapter sees the fresh rows
                                    // when the ListView re-queries it.
                                    propList = new ArrayList<HashMap<String, Object>>();
                                    for (int i = 0; i < propArray.size(); i++) {
                                        JSONObject propObject = propArray.getJSONObject(i);
                                        HashMap<String, Object> map = new HashMap<String, Object>();

                                        map.put("image", propObject.getString("image"));
                                        map.put("ctime", propObject.getString("ctime"));
                                        map.put("prop_id", propObject.getString("prop_id"));
                                        map.put("user_prop_id", propObject.getString("user_prop_id"));
                                        map.put("name", propObject.getString("name"));
                                        map.put("type", propObject.getString("type"));
                                        map.put("cost", propObject.getString("cost"));

                                        propList.add(map);
                                    }

                                    // 加载道具列表到视图
                                    propAdapter.notifyDataSetChanged();

                                    // 显示用户余额
                                    balanceText.setText(data.getString("balance"));
                                } else {
                                    MyPropsActivity.this.showMessage(MSG_SHOW_TOAST, rs.getString("msg"));
                                }
                            } else {
                                MyPropsActivity.this.showMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches exceptions that escape postJson itself: it hides the overlay first
                    // so it does not stay on top, then hands the message to showErrorView.
                    MyPropsActivity.this.loadingHelper.hide();
                    MyPropsActivity.this.showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the text through messageHandler so it is shown on the main thread; once onDestroy has
     * nulled the handler, later calls are dropped without effect.
     */
    private void showMessage(int what, String message) {
        if (this.messageHandler != null) {
            Message msg = this.messageHandler.obtainMessage(what, message);
            msg.sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // The null token matches everything, so every pending toast, alert and posted refresh is
        // removed before the handler reference is cleared.
        messageHandler.removeCallbacksAndMessages(null);
        this.loadingHelper.hide();
        super.onDestroy();
        messageHandler = null;
    }

    /**
     * Binds propList rows into listview_props items, reusing recycled rows through PropViewHolder;
     * getItem returns null and getItemId returns 0, so callers index propList instead.
     */
    public class PropAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public PropAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return propList.size();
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
            MyPropsActivity.PropViewHolder holder = null;

            // A row is inflated only when the ListView has no recycled view to offer; the holder
            // stored as its tag saves repeated findViewById lookups when the row is reused.
            if (convertView == null) {
                holder = new MyPropsActivity.PropViewHolder();
                convertView = this.inflater.inflate(R.layout.listview_props, null);

                holder.imageView = (ImageView) convertView.findViewById(R.id.prop_image);
                holder.timeText = (TextView) convertView.findViewById(R.id.buy_time);

                // 将holder绑定到convertView
                convertView.setTag(holder);
            } else {
                holder = (MyPropsActivity.PropViewHolder) convertView.getTag();
            }

            // 根据图片编号生成资源ID
            int resourceId = getResources().getIdentifier("img_prop_" + propList.get(position).get("image"), "drawable", getPackageName());

            // The image field selects a bundled drawable by name, so image "3" resolves to
            // img_prop_3; getIdentifier returns 0 when no drawable has that name.
            holder.imageView.setImageResource(resourceId);
            // ctime is shown exactly as the server sent it, after the purchase-time label;
            // toString is needed because map values are typed as Object.
            holder.timeText.setText("购买时间：" + propList.get(position).get("ctime").toString());
            holder.timeText.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Caches the two child views of one listview_props row, attached to the row as its tag.
     */
    public final class PropViewHolder {
        public ImageView imageView;
        public TextView timeText;
    }
}
