/*
 * Shows the user's messages as a paged, read-only list of time and content. onCreate sets up the
 * layout, the adapter over the shared records list and the pull-to-refresh container, then starts
 * a refresh. The first refresh and each later load-more call loadMessages, which posts an
 * "account.messageList" request for currentPage and appends the returned rows. A handler delivers
 * toast and dialog text on its own thread, and onDestroy clears and nulls it so postMessage stops
 * delivering.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyMessageActivity extends BaseActivity {

    ListView listView;
    MessageAdapter adapter;
    ArrayList<HashMap<String, Object>> records;
    MaterialRefreshLayout refreshLayout;

    int currentPage = 1;
    /**
     * totalPages comes from the last reply's total_page. For example, with total_page 3, pages 1,
     * 2 and 3 are fetched and currentPage ends at 4. The next load-more then only toasts that
     * nothing is left.
     */
    int totalPages = 1;
    /**
     * Set to true right after the first loadMessages call. Only that first request shows
     * loadingHelper, and later pull-to-refresh gestures stop without fetching.
     */
    Boolean initialLoaded = false;

    // 当前环境
    private final Context activityContext = this;
    /**
     * Created during field initialisation with no Looper argument, so messages are handled on the
     * thread that built the activity. The message codes and messageHelper are inherited.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String errText = (String) msg.obj;
                    messageHelper.showToast(errText);
                    break;
                case MSG_SHOW_ALERT:
                    String cError = (String) msg.obj;

                    // The warning dialog is tied to activityContext, so it is not shown while the
                    // activity is finishing.
                    if (!MyMessageActivity.this.isFinishing()) {
                        messageHelper.showWarningDialog(activityContext, cError);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    String sText = (String) msg.obj;
                    messageHelper.showImageToast(sText);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_message);
        super.setNavTitle(R.string.nav_title_my_message);
        super.setupBackButton();
        // 实例化我的动画
        loadingHelper.setLayout((RelativeLayout)findViewById(R.id.layout_loading));

        // 初始化获取数据变量
        records = new ArrayList<HashMap<String, Object>>();

        // 通过Adapter绑定数据
        listView = (ListView)findViewById(R.id.my_message_listview);
        adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);

        refreshLayout = (MaterialRefreshLayout)findViewById(R.id.listview_refresh_container);
        refreshLayout.setLoadMore(true);
        refreshLayout.finishRefreshLoadMore();
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                materialRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 只在第一次下拉时加载，之后不再刷新
                        if(!initialLoaded) {
                            loadMessages();
                            initialLoaded = true;
                        }else{
                            // Later pulls make no request, so the spinner is stopped here;
                            // messages already listed are not reloaded.
                            materialRefreshLayout.finishRefresh();
                            postMessage(MSG_SHOW_TOAST,"没有新消息了！");
                        }
                    }
                }, 100);
            }

            @Override
            public void onfinish() {

            }

            @Override
            public void onRefreshLoadMore(final MaterialRefreshLayout materialRefreshLayout) {
                materialRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fetches only while currentPage has not passed totalPages.
                        if(currentPage <= totalPages) {
                            loadMessages();
                        }else{
                            materialRefreshLayout.finishRefreshLoadMore();
                            postMessage(MSG_SHOW_TOAST,"已经扯到底了，没有更多了！");
                        }
                    }
                }, 100);
            }
        });
        refreshLayout.autoRefresh();
    }

    /**
     * Drops the text once onDestroy has set the handler to null.
     */
    private void postMessage(int msgId,String msg){
        if(handler!=null){
            handler.obtainMessage(msgId,msg).sendToTarget();
        }
    }

    /**
     * Sends page=currentPage. The reply fills records, advances currentPage and refreshes
     * totalPages only when the status is "y" and the data array is non-empty. An empty page or any
     * other status leaves paging as it was, and both spinners are stopped either way.
     */
    private void loadMessages(){

        Map<String,Object> reqParams = new HashMap<String,Object>();
        reqParams.put("service","account.messageList");
        reqParams.put("page",currentPage);

        try{
            if(!initialLoaded) {
                loadingHelper.show();
            }

            HttpUtils.postJson(getApplication(), reqParams, new JsonDecryptCallback(activityContext){
                @Override
                public void onSuccess(Object result, Call call, Response response) {
                    super.onSuccess(result, call, response);
                    MyMessageActivity.this.loadingHelper.hide();
                    com.alibaba.fastjson.JSONObject responseData = (com.alibaba.fastjson.JSONObject) result;
                    String status = responseData.getString("status");

                    if(status!=null && status.equals("y")){
                        // A "y" reply must carry data as an array; a missing one leaves rData null
                        // and size() fails.
                        JSONArray rData = (JSONArray) responseData.get("data");

                        if(rData.size() > 0) {

                            for(int i=0;i<rData.size();i++) {
                                HashMap<String, Object> row = new HashMap<String, Object>();
                                final com.alibaba.fastjson.JSONObject rec = (com.alibaba.fastjson.JSONObject) rData.get(i);

                                row.put("time",rec.getString("time"));
                                row.put("content",rec.getString("content"));

                                records.add(row);
                            }
                            adapter.notifyDataSetChanged();
                            // 增加页数
                            currentPage++;
                            // getIntValue yields 0 for a missing total_page, which ends load-more
                            // after this page.
                            totalPages = responseData.getIntValue("total_page");
                        }else{
                            MyMessageActivity.this.postMessage(MSG_SHOW_TOAST,"没有了！");
                        }
                    }else{
                        MyMessageActivity.this.postMessage(MSG_SHOW_TOAST,responseData.getString("msg"));
                    }

                    refreshLayout.finishRefresh();
                    refreshLayout.finishRefreshLoadMore();
                }
            });
        }catch(Exception e){
            // Handles an exception thrown while issuing the request: it stops both spinners and
            // toasts the exception's message.
            refreshLayout.finishRefresh();
            refreshLayout.finishRefreshLoadMore();
            postMessage(MSG_SHOW_TOAST,e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Messages are removed before the handler is nulled, so a reply arriving after destruction
        // is dropped in postMessage.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    /* 内部类 */
    public final class MessageViewHolder {

        public TextView timeView;
        public TextView contentView;

    }

    public class MessageAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MessageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();//返回数组的长度
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Every row reports itself disabled, and areAllItemsEnabled agrees, so the list treats
         * rows as non-clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //重用view
            MessageViewHolder holder = null;

            // A row is inflated only when there is no recycled view; reused rows bring their
            // holder in the tag.
            if (convertView == null) {
                holder = new MessageViewHolder();
                //获得容器
                convertView = inflater.inflate(R.layout.listview_message, null);

                // 获得控件
                holder.timeView = (TextView) convertView.findViewById(R.id.message_time);
                holder.contentView = (TextView) convertView.findViewById(R.id.message_content);

                //view加上tag，重用
                convertView.setTag(holder);
            } else {
                holder = (MyMessageActivity.MessageViewHolder) convertView.getTag();
            }

            // 设置显示数据
            holder.timeView.setText((String)records.get(position).get("time"));
            // Both texts are reset on every bind, so a recycled row keeps nothing of its previous
            // message.
            holder.contentView.setText((String)records.get(position).get("content"));

            return convertView;
        }
    }
}
