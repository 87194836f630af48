/*
 * Shows the user's past borrowings as a list and opens a detail screen for a tapped row. onResume
 * calls refreshData on each return to the screen. refreshData posts a "borrow.history" request
 * whose callback clears and refills dataList with display-ready rows. It then shows either the
 * list or an empty-state layout. User messages go through sendMessage to the handler, which
 * onDestroy clears and then sets to null.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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

public class BorrowHistoryActivity extends BaseActivity {

    ListView listView;
    /**
     * Each row maps the keys built in refreshData to values; the two amounts are stored already
     * formatted as strings.
     */
    ArrayList<HashMap<String, Object>> dataList;
    BorrowHistoryActivity.HistoryAdapter adapter;
    /**
     * Only one of these two layouts is visible after a successful load, depending on whether any
     * rows came back.
     */
    LinearLayout listLayout, noContentLayout;

    /**
     * Kept as a field because inside the anonymous handler, listener and callback "this" is not
     * the activity.
     */
    private final Context activityContext = this;

    /**
     * Handles the same three message codes as the other screens: toast, warning dialog, or image
     * toast, with the text in msg.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String errorMsg;
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    errorMsg = (String) msg.obj;
                    messageHelper.showToast(errorMsg);
                    break;
                case MSG_SHOW_ALERT:
                    errorMsg = (String) msg.obj;
                    if (!isFinishing())
                        messageHelper.showWarningDialog(activityContext, errorMsg);
                    break;
                case MSG_SHOW_LONG_TOAST:
                    errorMsg = (String) msg.obj;
                    messageHelper.showImageToast(errorMsg);
                    break;
                default:
                    break;

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data is not loaded here because onResume always follows onCreate and loads it.
        this.initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume keeps the list current after coming back from the detail screen
        // or from the background.
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();
        this.setContentView(R.layout.activity_borrow_history);
        super.setNavTitle(R.string.nav_title_borrow_history);
        super.setupBackButton();
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        dataList = new ArrayList<HashMap<String, Object>>();
        listView = (ListView) findViewById(R.id.borrow_history_listview);
        adapter = new BorrowHistoryActivity.HistoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Serializing the row map and parsing it back turns the HashMap into the
                // JSONObject that navigateWithData takes, with the same keys and values.
                String detail = JSONObject.toJSONString(dataList.get(position));
                navigateWithData(BorrowHistoryDetailActivity.class, JSONObject.parseObject(detail));

            }
        });
        listLayout = (LinearLayout) findViewById(R.id.layout_borrow_history_list);
        noContentLayout = (LinearLayout) findViewById(R.id.layout_borrow_history_no_content);
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        handler.post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> inputs = new HashMap<String, Object>();
                inputs.put("service", "borrow.history");
                // The loader is hidden again in onSuccess or in the catch below.
                loadingHelper.show();
                try {
                    // The decoded reply reaches onSuccess as a JSONObject; an exception thrown
                    // while starting the request hides the loader and shows an error view.
                    HttpUtils.postJson(getApplication(), inputs, new JsonDecryptCallback(activityContext) {
                        @Override
                        public void onSuccess(Object responseDecodedData, Call call, Response response) {
                            super.onSuccess(responseDecodedData, call, response);
                            loadingHelper.hide();
                            JSONObject deData = (JSONObject) responseDecodedData;
                            String status = deData.getString("status");
                            if (status != null) {
                                // "y" means success; any other status shows the server's "msg",
                                // and a missing status shows a generic error toast.
                                if (status.equals("y")) {
                                    JSONArray rs = deData.getJSONArray("data");
                                    // refreshed on every resume, so drop the previous entries
                                    dataList.clear();
                                    // With rows, the list is redrawn and shown. With none, the
                                    // empty-state layout replaces the list.
                                    if (rs.size() > 0) {
                                        for (int i = 0; i < rs.size(); i++) {
                                            HashMap<String, Object> map = new HashMap<String, Object>();
                                            JSONObject obj = (JSONObject) rs.get(i);
                                            map.put("borrow_code", obj.getString("borrow_code"));
                                            map.put("borrow_start_date",obj.getString("borrow_start_date"));
                                            map.put("borrow_end_date",obj.getString("borrow_end_date"));
                                            map.put("borrow_period", obj.getString("borrow_period"));
                                            // Amounts are formatted once here with the inherited
                                            // decimalFormat, so the adapter only prints strings.
                                            map.put("borrow_amount", decimalFormat.format(obj.getDouble("borrow_amount")));
                                            map.put("borrow_status", obj.getString("borrow_status"));
                                            map.put("borrow_status_color",obj.getString("borrow_status_color"));
                                            // The server's "borrow_add_time" is stored as
                                            // "borrow_time", the key the adapter reads.
                                            map.put("borrow_time", obj.getString("borrow_add_time"));
                                            map.put("repay_amount",decimalFormat.format(obj.getDouble("repay_amount")));
                                            dataList.add(map);
                                        }
                                        adapter.notifyDataSetChanged();
                                        listLayout.setVisibility(View.VISIBLE);
                                        noContentLayout.setVisibility(View.GONE);
                                    } else {
                                        listLayout.setVisibility(View.GONE);
                                        noContentLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    sendMessage(MSG_SHOW_TOAST, deData.getString("msg"));
                                }
                            } else {
                                sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });
                } catch (Exception err) {
                    loadingHelper.hide();
                    showErrorView(err.getMessage());
                }
            }
        });
    }

    /**
     * The null check makes replies that arrive after onDestroy, which sets handler to null, a
     * no-op rather than a crash.
     */
    private void sendMessage(int what, String value) {

        if (handler != null) {
            handler.obtainMessage(what, value).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Queued requests and messages are dropped first, so nothing runs or shows on a destroyed
        // screen.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    /**
     * Draws one row per dataList entry. getItem and getItemId are placeholders, so the click
     * listener uses the position to look up the row.
     */
    public class HistoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public HistoryAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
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
            HistoryViewHolder holder = null;
            if (convertView == null) {

                holder = new HistoryViewHolder();
                convertView = mInflater.inflate(R.layout.listview_borrow_history, null);
                holder.periodText = (TextView) convertView.findViewById(R.id.borrow_period);
                holder.amountText = (TextView) convertView.findViewById(R.id.borrow_amount);
                holder.statusText = (TextView) convertView.findViewById(R.id.borrow_status);
                holder.timeText = (TextView) convertView.findViewById(R.id.borrow_time);
                convertView.setTag(holder);
            } else {
                holder = (HistoryViewHolder) convertView.getTag();
            }
            // Period and amount get fixed prefixes, a day suffix and a currency sign; status and
            // time are shown as sent by the server.
            holder.periodText.setText("借款期限：" + dataList.get(position).get("borrow_period") + "天");
            holder.amountText.setText("¥" + dataList.get(position).get("borrow_amount"));
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // on anything else, including the text "null" that String.valueOf gives for a missing
            // value.
            holder.amountText.setTextColor(Color.parseColor(String.valueOf(dataList.get(position).get("borrow_status_color"))));
            holder.statusText.setText(String.valueOf(dataList.get(position).get("borrow_status")));
            holder.timeText.setText(String.valueOf(dataList.get(position).get("borrow_time")));
            return convertView;
        }

    }

    /**
     * Caches the four text views of one row so a reused row skips the findViewById lookups.
     */
    public final class HistoryViewHolder {
        public TextView periodText;
        public TextView amountText;
        public TextView statusText;
        public TextView timeText;
    }

}
