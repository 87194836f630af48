/*
 * Shows the wallet's coin log page by page from the "props.myCoinsLog" service in a
 * pull-to-refresh list with load-more. The first pull loads page 1 behind the loading overlay;
 * later pulls just report that there is nothing new. Load-more fetches nextPage while it is within
 * totalPages. Each returned row is copied into the shared logs list, which the adapter reads
 * directly, and messages go through a handler that onDestroy clears.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyWalletLogsActivity extends BaseActivity {
    MaterialRefreshLayout refreshLayout;
    WalletLogsAdapter adapter;
    /**
     * Backing list shared with the adapter; loadNextPage only appends to it and it is never
     * cleared, so pages build up in the order they load.
     */
    ArrayList<HashMap<String, Object>> logs;
    /**
     * One-based page to request next; it advances only after a page with at least one row.
     */
    int nextPage = 1;
    /**
     * Replaced by each response's total_page. Starting at 1 lets the first load-more through; with
     * total_page 3, pages 1 to 3 load and then nextPage 4 stops further requests.
     */
    int totalPages = 1;

    ListView logListView;

    /**
     * Set right after the first loadNextPage call. Only that first call shows the loading
     * overlay.
     */
    Boolean initialLoaded = false;

    // 允许当前Activity被访问
    private final Context activityContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout
        this.setContentView(R.layout.activity_my_wallet_logs);

        // setup title bar
        super.setNavTitle(R.string.nav_title_my_wallet_logs);

        // setup back button
        super.setupBackButton();

        // 加载遮罩层
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        // Listview
        logs = new ArrayList<>();
        logListView = (ListView) findViewById(R.id.wallet_logs_listview);
        adapter = new WalletLogsAdapter(this);
        logListView.setAdapter(adapter);

        // 初始化加载更多相关配置
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.listview_refresh_container);
        refreshLayout.setLoadMore(true);
        refreshLayout.finishRefreshLoadMore();
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onfinish() {

            }

            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                // View.postDelayed runs the body on the UI thread after 100 ms.
                materialRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Since the list is never cleared, a repeat pull does not reload; it just
                        // stops the spinner and toasts.
                        if (!initialLoaded) {
                            loadNextPage();
                            initialLoaded = true;
                        } else {
                            materialRefreshLayout.finishRefresh();
                            postMessage(MSG_SHOW_TOAST, "没有新记录了！");
                        }
                    }
                }, 100);
            }

            @Override
            public void onRefreshLoadMore(final MaterialRefreshLayout materialRefreshLayout) {
                materialRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Past the last page the spinner is stopped and no request is sent.
                        if (nextPage <= totalPages) {
                            loadNextPage();
                        } else {
                            materialRefreshLayout.finishRefreshLoadMore();
                            postMessage(MSG_SHOW_TOAST, "已经扯到底了，没有更多了！");
                        }
                    }
                }, 100);
            }
        });

        // Starts the refresh that, through onRefresh, makes the first loadNextPage call.
        refreshLayout.autoRefresh();
    }
    
    /**
     * Handles BaseActivity's message codes on the main thread, which is where this
     * field-initialised Handler is created.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST: {
                    String message = (String) msg.obj;
                    messageHelper.showToast(message);

                    break;
                }
                case MSG_SHOW_ALERT: {
                    String message = (String) msg.obj;
                    if (!isFinishing())
                        messageHelper.showWarningDialog(activityContext, message);

                    break;
                }
                case MSG_SHOW_LONG_TOAST: {
                    String message = (String) msg.obj;
                    messageHelper.showImageToast(message);

                    break;
                }
            }
        }
    };

    /**
     * The handler is nulled at the end of onDestroy, so posts from late callbacks are dropped.
     */
    private void postMessage(int what, String text) {
        if (handler != null) {
            handler.obtainMessage(what, text).sendToTarget();
        }
    }

    private void loadNextPage() {
        Map<String, Object> params = new HashMap<>();
        params.put("service", "props.myCoinsLog");
        params.put("page", nextPage);

        try {
            // Only the first page shows the overlay; later loads rely on the refresh layout's own
            // indicator.
            if (!initialLoaded)
                loadingHelper.show();

            HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(activityContext) {
                @Override
                public void onSuccess(Object data, Call call, Response response) {
                    super.onSuccess(data, call, response);

                    loadingHelper.hide();

                    JSONObject rs = (JSONObject) data;

                    String status = rs.getString("status");
                    // Only "y" counts as success; anything else, including a missing status,
                    // toasts the server's msg.
                    if (status != null && status.equals("y")) {
                        JSONArray logData = (JSONArray) rs.get("data");

                        // An empty page leaves nextPage unchanged, so the next load-more asks for
                        // the same page again.
                        if (logData.size() > 0) {
                            for (int i = 0; i < logData.size(); i ++) {
                                HashMap<String, Object> l = new HashMap<>();
                                JSONObject log = (JSONObject) logData.get(i);

                                // Every field is stored as a String, which getView casts back and,
                                // for amount, parses.
                                l.put("ID", log.getString("ID"));
                                l.put("type", log.getString("type"));
                                l.put("amount", log.getString("amount"));
                                l.put("remarks", log.getString("remarks"));
                                l.put("time", log.getString("time"));

                                logs.add(l);
                            }

                            adapter.notifyDataSetChanged();
                            nextPage++;
                            totalPages = rs.getIntValue("total_page");
                        } else {
                            postMessage(MSG_SHOW_TOAST, "没有了！");
                        }
                    } else {
                        postMessage(MSG_SHOW_TOAST, rs.getString("msg"));
                    }

                    // Both indicators are stopped because this one callback serves both the first
                    // refresh and load-more.
                    refreshLayout.finishRefresh();
                    refreshLayout.finishRefreshLoadMore();
                }
            });
        } catch (Exception ex) {
            refreshLayout.finishRefresh();
            refreshLayout.finishRefreshLoadMore();

            postMessage(MSG_SHOW_TOAST, ex.getMessage());
        }
    }

    /**
     * Caches a row's four TextViews in the row's tag, so recycled rows skip findViewById.
     */
    public final class ViewHolder {
        public TextView timeText;
        public TextView typeText;
        public TextView amountText;
        public TextView remarksText;
    }

    public class WalletLogsAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public WalletLogsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; getView reads logs by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Together with areAllItemsEnabled, this makes rows not selectable or clickable.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listview_wallet_logs, null);

                holder.timeText = (TextView) convertView.findViewById(R.id.log_time);
                holder.amountText = (TextView) convertView.findViewById(R.id.log_amount);
                holder.remarksText = (TextView) convertView.findViewById(R.id.log_remarks);
                holder.typeText = (TextView) convertView.findViewById(R.id.log_type);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.timeText.setText((String) logs.get(position).get("time"));
            holder.typeText.setText((String) logs.get(position).get("type"));
            holder.amountText.setText((String) logs.get(position).get("amount"));
            holder.remarksText.setText((String) logs.get(position).get("remarks"));

            // amount must parse as a number: "-5" is drawn in #fb6e52, while "0" and positive
            // values are drawn in #53a93f.
            if (Double.valueOf(logs.get(position).get("amount").toString()) < 0) {
                holder.amountText.setTextColor(Color.parseColor("#fb6e52"));
            } else {
                holder.amountText.setTextColor(Color.parseColor("#53a93f"));
            }

            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages and hides the shared overlay before the handler is nulled.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
}
