/*
 * Fetches the user's current borrow progress with a "borrow.progress" request and shows it as an
 * amount plus a timeline of log entries. onCreate builds the views and adapter first, and then
 * refreshData posts the request on the activity's handler. The response callback fills
 * progressLogs and statusColor, which LogAdapter reads from the activity each time the list
 * redraws. Depending on the response, either the content layout or the empty layout is shown, and
 * user messages go through the handler to messageHelper. onDestroy clears pending work and nulls
 * the handler, so sendMessage drops anything that arrives later.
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
import java.util.Map;

public class BorrowProgressActivity extends BaseActivity {

    private final Context context = this;

    /**
     * Timeline rows, each a map with "content" and "ctime" strings. The callback replaces the
     * whole list, and the adapter always reads this field rather than a captured list, so the swap
     * is seen on the next redraw.
     */
    ArrayList<HashMap<String, Object>> progressLogs;

    TextView borrowAmountView;

    LinearLayout contentLayout;

    RelativeLayout emptyLayout;

    ListView logListView;

    LogAdapter logAdapter;

    /**
     * Colour string from the server, parsed with Color.parseColor for the first timeline row only.
     */
    String statusColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must run first because the request callback writes to the views, the list and
        // the adapter created there.
        initView();

        refreshData();
    }

    @Override
    protected void initView() {

        super.initView();

        this.setContentView(R.layout.activity_borrow_progress);

        this.setNavTitle(R.string.nav_title_borrow_progress);

        this.setupBackButton();

        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        borrowAmountView = (TextView) this.findViewById(R.id.borrow_amount);

        // The list is created before the adapter because getCount reads it as soon as the adapter
        // is attached.
        progressLogs = new ArrayList<>();

        contentLayout = (LinearLayout) findViewById(R.id.layout_borrow_progress);

        emptyLayout = (RelativeLayout) findViewById(R.id.layout_no_content);

        logListView = (ListView) this.findViewById(R.id.borrow_progress_listview);

        logAdapter = new LogAdapter(this);

        logListView.setAdapter(logAdapter);
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        // The handler belongs to the main thread, so run executes there after onCreate returns,
        // and loadingHelper can be touched directly.
        handler.post(new Runnable() {

            @Override
            public void run() {

                Map<String, Object> params = new HashMap<>();

                params.put("service", "borrow.progress");

                // The loading view is hidden again either in onSuccess or in the catch block
                // below.
                loadingHelper.show();

                try {

                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {

                        @Override
                        public void onSuccess(Object obj, Call call, Response response) {
                            super.onSuccess(obj, call, response);

                            loadingHelper.hide();

                            JSONObject result = (JSONObject) obj;

                            String status = result.getString("status");

                            // A response without "status" is treated as a data error and shows a
                            // generic toast, leaving both layouts as they were.
                            if (status != null) {

                                if (status.equals("y")) {

                                    // an array in "data" means there is no borrow in progress
                                    if (result.get("data") instanceof JSONArray) {
                                        emptyLayout.setVisibility(View.VISIBLE);

                                        contentLayout.setVisibility(View.GONE);
                                    } else {
                                        JSONObject data = result.getJSONObject("data");

                                        emptyLayout.setVisibility(View.GONE);

                                        contentLayout.setVisibility(View.VISIBLE);

                                        borrowAmountView.setText(data.getString("borrow_amount"));

                                        // A fresh list rather than a clear; if "logs" is empty,
                                        // the content layout still shows the amount with an empty
                                        // timeline.
                                        progressLogs = new ArrayList<>();

                                        JSONArray logs = data.getJSONArray("logs");

                                        if (logs.size() > 0) {

                                            for (int i = 0; i < logs.size(); i++) {

                                                JSONObject item = logs.getJSONObject(i);

                                                HashMap<String, Object> map = new HashMap<>();

                                                map.put("content", item.getString("content"));

                                                // The server's "time" key is stored as "ctime", the
                                                // key getView reads.
                                                map.put("ctime", item.getString("time"));

                                                progressLogs.add(map);
                                            }
                                        }

                                        statusColor = data.getString("borrow_status_color");

                                        // Called only after both progressLogs and statusColor are
                                        // set, so the redraw colours row 0 with the new status.
                                        logAdapter.notifyDataSetChanged();
                                    }
                                } else {

                                    emptyLayout.setVisibility(View.VISIBLE);

                                    contentLayout.setVisibility(View.GONE);

                                    // Message 800 is shown through messageHelper.showToast by
                                    // the handler below.
                                    sendMessage(MSG_SHOW_TOAST, result.getString("msg"));
                                }
                            } else {
                                sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }

                        }

                    });

                } catch (Exception e) {

                    loadingHelper.hide();

                    // Reached when building or sending the request throws; the exception message
                    // goes to the error view.
                    showErrorView(e.getMessage());

                }

            }
        });

    }

    /**
     * handler is null after onDestroy, so late callbacks silently drop their messages instead of
     * failing.
     */
    private void sendMessage(int what, String value) {
        if (handler != null) {
            handler.obtainMessage(what, value).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {

        // Drops queued runnables and messages so no refresh or toast runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);

        loadingHelper.hide();

        super.onDestroy();

        // Nulled after super.onDestroy so that any later sendMessage becomes a no-op.
        handler = null;
    }

    /**
     * Message codes: 800 is a short message, 801 is a dialog, 802 is an image toast. Every code
     * expects a non-null obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

                case MSG_SHOW_TOAST:

                    String hint = (String) msg.obj;

                    messageHelper.showToast(hint);

                    break;

                case MSG_SHOW_ALERT:

                    String notice = (String) msg.obj;

                    // Skips the dialog while finishing, so it is never attached to a window that
                    // is being torn down.
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, notice);
                    }

                    break;

                case MSG_SHOW_LONG_TOAST:

                    String success = (String) msg.obj;

                    messageHelper.showImageToast(success);

                    break;

            }

        }
    };

    /**
     * Binds progressLogs to timeline rows using the view holder pattern, reading the outer
     * activity's fields directly.
     */
    public class LogAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public LogAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return progressLogs.size();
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
        public boolean isEnabled(int position) {
            // Every row is disabled, so timeline entries cannot be clicked or selected.
            return false;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            LogViewHolder holder;

            // A new row is inflated only when no recycled view is offered; its holder is kept in
            // the view tag for reuse.
            if (view == null) {
                holder = new LogViewHolder();

                view = inflater.inflate(R.layout.listview_borrow_progress, null);

                holder.contentView = (TextView) view.findViewById(R.id.content);

                holder.ctimeView = (TextView) view.findViewById(R.id.ctime);

                holder.lineView = view.findViewById(R.id.line_left);

                view.setTag(holder);
            } else {
                holder = (LogViewHolder) view.getTag();
            }

            holder.contentView.setText((String) progressLogs.get(i).get("content"));

            holder.ctimeView.setText((String) progressLogs.get(i).get("ctime"));

            // The last row hides its connecting line. For example, with 3 logs only row 2 hides
            // it; the else branch restores it on recycled views.
            if (i == (progressLogs.size() - 1)) {
                holder.lineView.setVisibility(View.GONE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }

            // the newest entry is shown in the colour of the current status
            if (i == 0) {
                holder.contentView.setTextColor(Color.parseColor(statusColor));
            } else {
                // Older entries are reset to grey, which also undoes the status colour on a
                // recycled first row.
                holder.contentView.setTextColor(Color.parseColor("#999999"));
            }

            return view;
        }
    }

    public final class LogViewHolder {
        public TextView contentView;

        public TextView ctimeView;

        public View lineView;
    }
}
