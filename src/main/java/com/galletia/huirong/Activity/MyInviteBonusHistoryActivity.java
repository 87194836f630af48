/*
 * Lists the user's bonus log entries from the invite.bonusHistory service one page at a time, in a
 * ListView inside a pull-to-refresh layout. The autoRefresh call at the end of onCreate triggers
 * the first pull-to-refresh, which loads page 1. Later pull-downs only show a toast, while pulling
 * up loads the next page until page passes totalPages. Each loaded page is appended to logs, which
 * the inner adapter reads to build rows coloured by amount sign and status_color. Toasts go
 * through postMessage to a handler that onDestroy clears and nulls.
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

/**
 * 奖励日志页面
 */
public class MyInviteBonusHistoryActivity extends BaseActivity {

    /**
     * Created at the start of onCreate, before autoRefresh can lead to a postMessage call.
     */
    private Handler handler;
    private final Context context = this;

    MaterialRefreshLayout refreshLayout;
    /**
     * Rows accumulate across pages and are never cleared. Each map holds six string fields copied
     * from one log entry, and the adapter reads the list by position.
     */
    ArrayList<HashMap<String, Object>> logs;
    ListView listView;
    BonusLogAdapter adapter;

    /**
     * page is the next page to request; it starts at 1 and advances only after a non-empty
     * response. totalPages comes from the last non-empty response's total_page and starts at 1, so
     * the first load-more is allowed.
     */
    int page = 1;
    int totalPages = 1;
    /**
     * Once true, pull-to-refresh stops reloading and loadBonusHistory skips the full-screen
     * loader.
     */
    Boolean initialLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_my_invite_bonus_history);

        handler = new Handler() {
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

        super.setNavTitle(R.string.nav_title_my_invite_bonus_history);
        super.setupBackButton();

        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        // Created before the adapter is attached, because getCount reads it as soon as the list
        // asks for rows.
        logs = new ArrayList<HashMap<String, Object>>();
        listView = (ListView) findViewById(R.id.bonus_logs_listview);
        adapter = new BonusLogAdapter(this);
        listView.setAdapter(adapter);

        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.listview_refresh_container);
        // Enables pulling up, which calls onRefreshLoadMore to fetch further pages.
        refreshLayout.setLoadMore(true);
        refreshLayout.finishRefreshLoadMore();
        //设置监听
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                /** 下拉刷新 */
                materialRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!initialLoaded) {
                            // loadBonusHistory runs while initialLoaded is still false, so this
                            // first load shows the loader; the flag is set right after the call.
                            loadBonusHistory();
                            initialLoaded = true;
                        } else {
                            // Later pull-downs don't refetch. They only stop the spinner and
                            // report that there are no new records.
                            materialRefreshLayout.finishRefresh();
                            postMessage(MSG_SHOW_TOAST, "没有新记录了！");
                        }
                    }
                }, 100);
            }

            @Override
            public void onfinish() {

            }

            @Override
            public void onRefreshLoadMore(final MaterialRefreshLayout materialRefreshLayout) {
                /** 上拉加载 */
                materialRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: after page 1 of a 3-page history, page is 2 and totalPages is
                        // 3, so the pull loads page 2. After page 3 loads, page is 4, and the next
                        // pull only stops the spinner and shows the end-of-list toast.
                        if (page <= totalPages) {
                            loadBonusHistory();
                        } else {
                            materialRefreshLayout.finishRefreshLoadMore();
                            postMessage(MSG_SHOW_TOAST, "已经扯到底了，没有更多了！");
                        }
                    }
                }, 100);
            }
        });
        // This is what starts the first load, through onRefresh; nothing else in onCreate requests
        // data.
        refreshLayout.autoRefresh();
    }

    /**
     * Drops the message once onDestroy has nulled the handler, so late callbacks show nothing.
     */
    private void postMessage(int msgCode, String msg) {
        if (handler != null) {
            handler.obtainMessage(msgCode, msg).sendToTarget();
        }
    }

    /**
     * Requests the current page. A non-empty result is appended to logs, the adapter is notified,
     * page advances and totalPages is updated. An empty result shows a toast and leaves page
     * unchanged, and a missing or non-"y" status shows the server's msg.
     */
    private void loadBonusHistory() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("service", "invite.bonusHistory");
        params.put("page", page);
        try {
            // Only the first load shows the loader; later loads rely on the pull indicators.
            if (!initialLoaded) loadingHelper.show();
            HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                @Override
                public void onSuccess(Object obj, Call call, Response response) {
                    super.onSuccess(obj, call, response);
                    loadingHelper.hide();
                    com.alibaba.fastjson.JSONObject objstate =
                            com.alibaba.fastjson.JSONObject.class.cast(obj);
                    String status = objstate.getString("status");
                    if (status != null && status.equals("y")) {
                        JSONArray json = (JSONArray)objstate.get("data");
                        if (json.size() > 0) {
                            for (int i = 0; i < json.size(); i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                JSONObject jsonObject = (JSONObject) json.get(i);
                                map.put("type", jsonObject.getString("type"));
                                map.put("amount",jsonObject.getString("amount"));
                                map.put("remarks",jsonObject.getString("remarks"));
                                map.put("time",jsonObject.getString("time"));
                                map.put("status",jsonObject.getString("status"));
                                map.put("status_color",jsonObject.getString("status_color"));
                                logs.add(map);
                            }
                            adapter.notifyDataSetChanged();
                            // page moves on only after the entries are stored, so an empty or
                            // refused response leaves the same page to be requested next time.
                            page++;
                            totalPages = objstate.getIntValue("total_page");
                        } else {
                            postMessage(MSG_SHOW_TOAST, "没有了！");
                        }
                    } else {
                        postMessage(MSG_SHOW_TOAST, objstate.getString("msg"));
                    }
                    // Both indicators are finished because this method serves pull-down and
                    // pull-up alike; the catch below does the same when starting the request
                    // throws.
                    refreshLayout.finishRefresh();
                    refreshLayout.finishRefreshLoadMore();
                }
            });
        } catch (Exception e) {
            refreshLayout.finishRefresh();
            refreshLayout.finishRefreshLoadMore();
            postMessage(MSG_SHOW_TOAST, e.getMessage());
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

    /**
     * Caches the five TextViews of one row view. It is stored as the view's tag so that recycled
     * rows skip the lookups.
     */
    public final class LogViewHolder {
        public TextView timeText;
        public TextView remarksText;
        public TextView amountText;
        public TextView typeText;
        public TextView statusText;
    }

    /**
     * Draws logs entries by position. isEnabled and areAllItemsEnabled return false, so rows can't
     * be selected or clicked.
     */
    public class BonusLogAdapter extends BaseAdapter{

        private LayoutInflater inflater;

        public BonusLogAdapter(Context context){
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogViewHolder holder;
            // A row is inflated only when no recycled view is offered; otherwise its holder comes
            // back from the tag.
            if (convertView == null) {
                holder = new LogViewHolder();
                convertView = inflater.inflate(R.layout.listview_bonus_logs, null);
                holder.timeText = (TextView) convertView.findViewById(R.id.log_time);
                holder.amountText = (TextView) convertView.findViewById(R.id.log_amount);
                holder.remarksText = (TextView) convertView.findViewById(R.id.log_remarks);
                holder.typeText = (TextView) convertView.findViewById(R.id.log_type);
                holder.statusText = (TextView) convertView.findViewById(R.id.log_status);

                convertView.setTag(holder);
            } else {
                holder = (LogViewHolder) convertView.getTag();
            }

            holder.timeText.setText((String)logs.get(position).get("time"));
            holder.typeText.setText((String)logs.get(position).get("type"));
            holder.amountText.setText((String)logs.get(position).get("amount"));
            holder.remarksText.setText((String)logs.get(position).get("remarks"));
            holder.statusText.setText((String)logs.get(position).get("status"));

            // The amount string is parsed as a double: "-20.00" gets the first colour, while "0"
            // or "15" gets the second. Both branches set a colour, so a recycled row never keeps
            // the previous row's amount colour.
            if (Double.valueOf(logs.get(position).get("amount").toString()) < 0) {
                holder.amountText.setTextColor(Color.parseColor("#fb6e52"));
            } else {
                holder.amountText.setTextColor(Color.parseColor("#53a93f"));
            }

            // Applied only when status_color is present and non-empty, else the layout's colour. It
            // must be a string that Color.parseColor accepts, such as "#RRGGBB".
            if(logs.get(position).get("status_color") != null &&
                    !logs.get(position).get("status_color").toString().equals("")){
                holder.statusText.setTextColor(Color.parseColor(
                        (String)logs.get(position).get("status_color")));
            } else {
                // Setting the fallback explicitly stops a recycled row from keeping a status
                // colour from an earlier row.
                holder.statusText.setTextColor(getResources().getColor(R.color.color_text_light));
            }

            return convertView;
        }
    }

}
