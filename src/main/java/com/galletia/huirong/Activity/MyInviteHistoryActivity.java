/*
 * Lists the people the user has invited, each with a three-stage progress track, above the bonus
 * total and head count taken from the launching intent. initView builds the screen and starts a
 * refresh on the pull-to-refresh container. The first refresh and each later load-more call
 * loadInviteHistory, which posts an "invite.history" request for currentPage and appends the
 * returned rows to records. records is shared with InviteHistoryAdapter, which reads it by
 * position and colours each row's stages from its step value. A handler delivers toast and dialog
 * text, and onDestroy clears and nulls it.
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
import android.widget.ImageView;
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

public class MyInviteHistoryActivity extends BaseActivity {

    TextView bonusAmountView;
    TextView invitedPeopleView;
    ListView listView;
    ArrayList<HashMap<String, Object>> records;
    MaterialRefreshLayout refreshLayout;

    // 当前环境
    private final Context activityContext = this;
    InviteHistoryAdapter adapter;

    // 分页变量
    int currentPage = 1;
    /**
     * currentPage is the next page to request, and totalPages is the last reply's total_page;
     * load-more requests only while currentPage <= totalPages. For example, with total_page 2,
     * page 1 moves currentPage to 2 and page 2 moves it to 3. The next load-more then only shows
     * the no-more toast.
     */
    int totalPages = 1;
    /**
     * Becomes true once the first refresh has requested data. After that, pull-to-refresh only
     * stops its spinner, and loadInviteHistory no longer shows the loading overlay.
     */
    Boolean initialLoaded = false;

    /* 系统函数补写 */
    // 控制线程
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that built the activity. The message codes and
        // messageHelper are inherited, and each message carries its text in obj.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String errText = (String) msg.obj;
                    messageHelper.showToast(errText);
                    break;
                case MSG_SHOW_ALERT:
                    String cError = (String) msg.obj;

                    // The dialog uses the activity context, so it is skipped while the activity is
                    // finishing.
                    if (!MyInviteHistoryActivity.this.isFinishing()) {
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
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /*系统函数补写*/

    /*自定义函数补写*/
    @Override
    protected void initView() {
        // The superclass setup runs before setContentView; loadingHelper and messageHelper used
        // below are inherited and are not assigned in this class.
        super.initView();

        setContentView(R.layout.activity_my_invite_history);
        super.setNavTitle(R.string.nav_title_my_invite_history);
        super.setupBackButton();

        // 实例化我的动画
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        // 初始化控件引用
        bonusAmountView = (TextView) findViewById(R.id.bonus_amount);
        invitedPeopleView = (TextView) findViewById(R.id.invited_people);

        // 从Intent获取数据
        HashMap<String, Object> data = (HashMap<String, Object>) this.getIntent().getExtras().get("data");

        // 设置UI
        if (data.get("amount_total") != null) {
            // Set only when the key is present; without amount_total or people, the layout's own
            // text stays. The "data" extra itself must exist, or the lookup above throws.
            bonusAmountView.setText("¥" + data.get("amount_total").toString());
        }

        if (data.get("people") != null) {
            invitedPeopleView.setText("已邀请" + data.get("people").toString() + "人");
        }

        // 初始化获取数据变量
        records = new ArrayList<HashMap<String, Object>>();

        // 通过Adapter绑定数据
        listView = (ListView) findViewById(R.id.invite_history_listview);
        // The adapter reads the records field on every call, so rows appended later appear after
        // notifyDataSetChanged without rebinding the list.
        adapter = new MyInviteHistoryActivity.InviteHistoryAdapter(MyInviteHistoryActivity.this);
        listView.setAdapter(adapter);

        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.listview_refresh_container);
        // Enables the load-more gesture. Both refresh and load-more defer their work by 100 ms
        // through postDelayed on the container.
        refreshLayout.setLoadMore(true);
        refreshLayout.finishRefreshLoadMore();
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                // Only the first refresh loads page 1. Later pulls make no request, because
                // records is only ever appended to, never reloaded.
                materialRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 只在第一次下拉时加载，之后不再刷新
                        if (!initialLoaded) {
                            // This runs before the flag is set, so loadInviteHistory still sees
                            // initialLoaded as false and shows the loading overlay for this first
                            // load.
                            loadInviteHistory();
                            initialLoaded = true;
                        } else {
                            // No request is made on this path, so the spinner has to be stopped
                            // here directly.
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
                materialRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPage <= totalPages) {
                            loadInviteHistory();
                        } else {
                            materialRefreshLayout.finishRefreshLoadMore();
                            postMessage(MSG_SHOW_TOAST, "已经扯到底了，没有更多了！");
                        }
                    }
                }, 100);
            }
        });
        refreshLayout.autoRefresh();
    }

    /**
     * Requests currentPage of invite.history, showing loadingHelper only for the initial load. The
     * reply handler stops both the refresh and load-more spinners, whichever gesture started the
     * call.
     */
    private void loadInviteHistory() {

        Map<String, Object> reqParams = new HashMap<String, Object>();
        reqParams.put("service", "invite.history");
        reqParams.put("page", currentPage);

        try {
            if (!initialLoaded) {
                loadingHelper.show();
            }

            HttpUtils.postJson(getApplication(), reqParams, new JsonDecryptCallback(activityContext) {
                @Override
                public void onSuccess(Object result, Call call, Response response) {
                    super.onSuccess(result, call, response);
                    MyInviteHistoryActivity.this.loadingHelper.hide();

                    JSONObject responseData = (JSONObject) result;

                    String status = responseData.getString("status");
                    // Any status other than "y", including null, toasts the server's msg and
                    // leaves currentPage and totalPages unchanged.
                    if (status != null && status.equals("y")) {
                        JSONArray rData = responseData.getJSONArray("data");

                        // An empty page adds nothing and does not advance currentPage, so the next
                        // load-more asks for the same page again.
                        if (rData.size() > 0) {

                            for (int i = 0; i < rData.size(); i++) {
                                HashMap<String, Object> row = new HashMap<String, Object>();
                                JSONObject rec = rData.getJSONObject(i);

                                row.put("mobile", rec.getString("mobile"));
                                row.put("step", rec.getString("step"));
                                // steps is stored as the JSONArray itself and step as a string;
                                // getView parses both when the row is drawn.
                                row.put("steps", rec.getJSONArray("steps"));

                                records.add(row);
                            }
                            adapter.notifyDataSetChanged();
                            // 增加页数
                            currentPage++;
                            // getIntValue gives 0 when total_page is missing, so such a reply
                            // stops further load-more once currentPage has advanced past it.
                            totalPages = responseData.getIntValue("total_page");
                        } else {
                            MyInviteHistoryActivity.this.postMessage(MSG_SHOW_TOAST, "没有了！");
                        }
                    } else {
                        MyInviteHistoryActivity.this.postMessage(MSG_SHOW_TOAST, responseData.getString("msg"));
                    }

                    // Reached after the "y", empty and non-"y" branches alike, so the spinner of
                    // whichever gesture triggered the load always stops.
                    refreshLayout.finishRefresh();
                    refreshLayout.finishRefreshLoadMore();
                }
            });
        } catch (Exception e) {
            // Handles an exception thrown while issuing the request: it stops both spinners and
            // toasts the exception's message.
            refreshLayout.finishRefresh();
            refreshLayout.finishRefreshLoadMore();
            postMessage(MSG_SHOW_TOAST, e.getMessage());
        }
    }

    /**
     * Once onDestroy has nulled the handler, the text is silently dropped.
     */
    private void postMessage(int msgId, String msg) {
        if (handler != null) {
            handler.obtainMessage(msgId, msg).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed before the handler is nulled, so a late reply reaching
        // postMessage is ignored.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }
    /*自定义函数补写*/

    /* 内部类 */
    public final class InviteHistoryViewHolder {

        /**
         * Child views of one row, kept in the row's tag so findViewById runs only when a row is
         * first inflated. The index is the stage; stepLine0 lights with the first two stages and
         * stepLine1 with all three.
         */
        public TextView mobileView;
        public View stepLine0;
        public View stepLine1;
        public ImageView stepIcon0;
        public ImageView stepIcon1;
        public ImageView stepIcon2;
        public TextView stepTitle0;
        public TextView stepTitle1;
        public TextView stepTitle2;
        public TextView stepReward0;
        public TextView stepReward1;
        public TextView stepReward2;

    }

    public class InviteHistoryAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public InviteHistoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();//返回数组的长度
        }

        @Override
        public Object getItem(int position) {
            // No item objects or distinct ids are provided; getView reads records by position
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //重用view
            InviteHistoryViewHolder holder = null;

            // A recycled row arrives with its holder in the tag, so inflation happens only when
            // the list has no view to reuse.
            if (convertView == null) {
                holder = new InviteHistoryViewHolder();
                //获得容器
                convertView = inflater.inflate(R.layout.listview_invite_history, null);

                // 获得控件
                holder.mobileView = (TextView) convertView.findViewById(R.id.mobile);
                holder.stepLine0 = (View) convertView.findViewById(R.id.step_line_0);
                holder.stepLine1 = (View) convertView.findViewById(R.id.step_line_1);
                holder.stepIcon0 = (ImageView) convertView.findViewById(R.id.step_icon_0);
                holder.stepIcon1 = (ImageView) convertView.findViewById(R.id.step_icon_1);
                holder.stepIcon2 = (ImageView) convertView.findViewById(R.id.step_icon_2);
                holder.stepTitle0 = (TextView) convertView.findViewById(R.id.step_title_0);
                holder.stepTitle1 = (TextView) convertView.findViewById(R.id.step_title_1);
                holder.stepTitle2 = (TextView) convertView.findViewById(R.id.step_title_2);
                holder.stepReward0 = (TextView) convertView.findViewById(R.id.step_reward_0);
                holder.stepReward1 = (TextView) convertView.findViewById(R.id.step_reward_1);
                holder.stepReward2 = (TextView) convertView.findViewById(R.id.step_reward_2);

                //view加上tag，重用
                convertView.setTag(holder);
            } else {
                holder = (MyInviteHistoryActivity.InviteHistoryViewHolder) convertView.getTag();
            }

            // 设置显示数据
            holder.mobileView.setText(String.valueOf(records.get(position).get("mobile")));
            // Precondition: steps holds at least three objects, and step parses as an integer.
            // Otherwise getJSONObject or Integer.valueOf throws, and the row cannot be drawn.
            JSONArray steps = (JSONArray) records.get(position).get("steps");
            JSONObject step0 = steps.getJSONObject(0);
            JSONObject step1 = steps.getJSONObject(1);
            JSONObject step2 = steps.getJSONObject(2);
            int currStep = Integer.valueOf(String.valueOf(records.get(position).get("step")));

            // 设置第一阶段文字
            holder.stepTitle0.setText(step0.getString("title"));
            holder.stepReward0.setText(step0.getString("rewards"));
            // Every stage is first reset to the inactive icon and grey colours, because a recycled
            // row may still carry the highlight of the record it showed before.
            holder.stepIcon0.setImageResource(R.drawable.img_icon_circle_yes);
            holder.stepTitle0.setTextColor(Color.parseColor("#a0a0a0"));
            holder.stepReward0.setBackgroundColor(Color.parseColor("#9fa0a0"));

            // 设置第二阶段文字
            holder.stepTitle1.setText(step1.getString("title"));
            holder.stepReward1.setText(step1.getString("rewards"));
            holder.stepIcon1.setImageResource(R.drawable.img_icon_circle_yes);
            holder.stepTitle1.setTextColor(Color.parseColor("#a0a0a0"));
            holder.stepReward1.setBackgroundColor(Color.parseColor("#9fa0a0"));

            // 设置第三阶段文字
            holder.stepTitle2.setText(step2.getString("title"));
            holder.stepReward2.setText(step2.getString("rewards"));
            holder.stepIcon2.setImageResource(R.drawable.img_icon_circle_yes);
            holder.stepTitle2.setTextColor(Color.parseColor("#a0a0a0"));
            holder.stepReward2.setBackgroundColor(Color.parseColor("#9fa0a0"));

            holder.stepLine0.setBackgroundColor(Color.parseColor("#a0a0a0"));
            holder.stepLine1.setBackgroundColor(Color.parseColor("#a0a0a0"));

            // Stages up to currStep turn active. For example, currStep 2 lights icons 0 and 1,
            // their titles and reward backgrounds, and stepLine0, leaving stage 2 and stepLine1
            // grey. Any value outside 1 to 3 leaves the whole row grey.
            if (currStep == 1) {
                // 设置第一阶段被选中
                holder.stepIcon0.setImageResource(R.drawable.img_icon_circle_yes_active);
                holder.stepTitle0.setTextColor(Color.parseColor("#ffcc32"));
                holder.stepReward0.setBackgroundColor(Color.parseColor("#ffcc32"));
            } else if (currStep == 2) {
                // 设置第二阶段选中
                holder.stepIcon0.setImageResource(R.drawable.img_icon_circle_yes_active);
                holder.stepIcon1.setImageResource(R.drawable.img_icon_circle_yes_active);
                holder.stepTitle0.setTextColor(Color.parseColor("#ffcc32"));
                holder.stepReward0.setBackgroundColor(Color.parseColor("#ffcc32"));
                holder.stepTitle1.setTextColor(Color.parseColor("#ffcc32"));
                holder.stepReward1.setBackgroundColor(Color.parseColor("#ffcc32"));
                holder.stepLine0.setBackgroundColor(Color.parseColor("#ffcc32"));
            } else if (currStep == 3) {
                // 设置第三阶段选中
                holder.stepIcon0.setImageResource(R.drawable.img_icon_circle_yes_active);
                holder.stepIcon1.setImageResource(R.drawable.img_icon_circle_yes_active);
                holder.stepIcon2.setImageResource(R.drawable.img_icon_circle_yes_active);
                holder.stepTitle0.setTextColor(Color.parseColor("#ffcc32"));
                holder.stepReward0.setBackgroundColor(Color.parseColor("#ffcc32"));
                holder.stepTitle1.setTextColor(Color.parseColor("#ffcc32"));
                holder.stepReward1.setBackgroundColor(Color.parseColor("#ffcc32"));
                holder.stepTitle2.setTextColor(Color.parseColor("#ffcc32"));
                holder.stepReward2.setBackgroundColor(Color.parseColor("#ffcc32"));
                holder.stepLine0.setBackgroundColor(Color.parseColor("#ffcc32"));
                holder.stepLine1.setBackgroundColor(Color.parseColor("#ffcc32"));
            }

            return convertView;
        }
    }
}
