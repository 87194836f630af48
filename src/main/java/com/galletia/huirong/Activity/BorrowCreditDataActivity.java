/*
 * Shows a grid of six credit-data items, each holding an icon, a title, a verified flag and a
 * target page, and opens an item only once the item before it is flagged as done. On every resume
 * it requests the "account.userinfo" service, copies six status flags from data_status into the
 * shared items list by index, redraws the grid, then calls the "borrow.dataValid" service. The
 * borrowPending flag decides what a successful validation does: the borrow button sets it so
 * success opens the borrow detail page, while the refresh path clears it so success only shows the
 * returned borrowTip. Alerts and toasts go through postMessage to the handler, which onDestroy
 * clears and nulls.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BorrowCreditDataActivity extends BaseActivity{

    GridView gridView;
    ArrayList<HashMap<String, Object>> items;
    BorrowCreditDataAdapter adapter;
    /**
     * Set true only by the borrow button and false only after a successful refresh;
     * validateBorrowData reads it when its response is handled, so it must be set before that
     * call.
     */
    Boolean borrowPending = false;
    /**
     * Held as a field so the anonymous callbacks and the handler can pass the activity itself as a
     * Context.
     */
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the statuses on every resume lets a return from a data page, for example
        // after the work details are filled in, unlock the next item without restarting this
        // screen.
        refreshData();
    }

    @Override
    protected void initView() {
        super.initView();

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_borrow_credit_data);
        super.setNavTitle(R.string.nav_title_borrow_credit_data);
        super.setupBackButton();

        loadingHelper.setLayout((RelativeLayout)findViewById(R.id.layout_loading));

        // 绑定页面列表
        gridView = (GridView)findViewById(R.id.gridView);

        items = new ArrayList<>();
        // Each row is icon drawable, title, initial verified flag and target page class, and its
        // index is the grid position that the click gating and refreshData rely on; every flag
        // starts at 0, so before the first response only item 0 can be opened.
        Object itemObj[][] = {
                { R.drawable.img_icon_profile, getString(R.string.borrow_credit_data_item_title_0), 0, MyDataProfileActivity.class },
                { R.drawable.img_icon_education, getString(R.string.borrow_credit_data_item_title_1), 0, MyDataWorkActivity.class },
                { R.drawable.img_icon_addressbook, getString(R.string.borrow_credit_data_item_title_2), 0, MyDataContactActivity.class },
                { R.drawable.img_icon_social, getString(R.string.borrow_credit_data_item_title_3), 0, MyDataSocialActivity.class },
                { R.drawable.img_icon_bank, getString(R.string.borrow_credit_data_item_title_4), 0, MyDataBankActivity.class },
                { R.drawable.img_icon_internet, getString(R.string.borrow_credit_data_item_title_5), 0, MyDataAuthActivity.class },
        };

        for(int i=0;i<itemObj.length;i++){
            HashMap<String, Object> map = new HashMap<>();
            map.put("icon", itemObj[i][0]);
            map.put("title", itemObj[i][1]);
            map.put("verified", itemObj[i][2]);
            map.put("page", itemObj[i][3]);
            items.add(map);
        }

        // The adapter reads the items field directly, so edits to the maps appear after
        // notifyDataSetChanged.
        adapter = new BorrowCreditDataAdapter(this);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Boolean jump = true;
                // Positions 1 to 5 are blocked while the item one before has verified equal to 0,
                // and position 0 is never blocked; tapping position 2 while item 1 is 0 posts an
                // alert and stays here.
                switch(position){
                    case 1:
                        if((int)items.get(0).get("verified")==0){
                            jump = false;
                            postMessage(MSG_SHOW_ALERT, "\u8bf7\u5148\u5b8c\u5584\u60a8\u7684\u8eab\u4efd\u4fe1\u606f\uff01");
                        }
                        break;
                    case 2:
                        if((int)items.get(1).get("verified")==0){
                            jump = false;
                            postMessage(MSG_SHOW_ALERT, "\u8bf7\u5148\u5b8c\u5584\u60a8\u7684\u5de5\u4f5c\u4fe1\u606f\uff01");
                        }
                        break;
                    case 3:
                        if((int)items.get(2).get("verified")==0){
                            jump = false;
                            postMessage(MSG_SHOW_ALERT, "\u8bf7\u5148\u5b8c\u5584\u60a8\u7684\u8054\u7cfb\u4eba\u4fe1\u606f\uff01");
                        }
                        break;
                    case 4:
                        if((int)items.get(3).get("verified")==0){
                            jump = false;
                            postMessage(MSG_SHOW_ALERT, "\u8bf7\u5148\u5b8c\u5584\u60a8\u7684\u793e\u4ea4\u4fe1\u606f\uff01");
                        }else{
                            // Once social is done, the bank row's page is chosen before
                            // navigating: verified 0 opens MyDataBankBindActivity, 1 opens
                            // MyDataBankActivity, and any other value keeps the page already
                            // stored.
                            if((int)items.get(4).get("verified")==0){
                                items.get(4).put("page", MyDataBankBindActivity.class);
                            }else if((int)items.get(4).get("verified")==1){
                                items.get(4).put("page", MyDataBankActivity.class);
                            }
                        }
                        break;
                    case 5:
                        if((int)items.get(4).get("verified")==0){
                            jump = false;
                            postMessage(MSG_SHOW_ALERT, "\u8bf7\u5148\u5b8c\u5584\u60a8\u7684\u94f6\u884c\u5361\u4fe1\u606f\uff01");
                        }
                        break;
                }
                if(jump)
                    navigateTo((Class) items.get(position).get("page"));
            }
        });

        Button borrowBtn = (Button)findViewById(R.id.borrow_btn);
        borrowBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Setting the flag first makes a successful validation open BorrowDetailActivity
                // instead of only showing the tip.
                borrowPending = true;
                validateBorrowData();
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        loadingHelper.show();
        // The request is queued on the handler rather than sent inline, after the loading view is
        // shown; onDestroy removes it if it has not run yet.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map postData = new HashMap();
                postData.put("service", "account.userinfo");

                // 发起异步请求
                try {
                    HttpUtils.postJson(getApplication(), postData, new JsonDecryptCallback(context){
                        @Override
                        public void onSuccess(Object o, Call call, Response response) {
                            super.onSuccess(o, call, response);
                            loadingHelper.hide();

                            JSONObject res = (JSONObject) o;
                            String status = res.getString("status");
                            // A missing status counts as a malformed reply and shows a generic
                            // toast, while a status other than "y" shows the server's msg.
                            if(status!=null){
                                if(status.equals("y")){
                                    JSONObject info = res.getJSONObject("data").getJSONObject("data_status");

                                    // Flags are copied by index, so the order basicinfo, work,
                                    // contact, social, bank, internet must match the rows of
                                    // itemObj; a 1 later draws that cell as submitted.
                                    items.get(0).put("verified", info.getInteger("basicinfo"));
                                    items.get(1).put("verified", info.getInteger("work"));
                                    items.get(2).put("verified", info.getInteger("contact"));
                                    items.get(3).put("verified", info.getInteger("social"));
                                    items.get(4).put("verified", info.getInteger("bank"));
                                    items.get(5).put("verified", info.getInteger("internet"));

                                    adapter.notifyDataSetChanged();
                                    // Clearing the flag here means a refresh never opens the
                                    // borrow detail page, even if the button was pressed earlier;
                                    // it only surfaces borrowTip.
                                    borrowPending = false;
                                    validateBorrowData();    // 校验资料状态
                                }else{
                                    postMessage(MSG_SHOW_TOAST, res.getString("msg"));
                                }
                            }else{
                                postMessage(MSG_SHOW_TOAST, "\u6570\u636e\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                            }
                        }
                    });
                }catch (Exception e) {
                    // Only exceptions thrown while starting the request arrive here, and they
                    // replace the screen with the error view.
                    loadingHelper.hide();
                    showErrorView(e.getMessage());
                }
            }
        });
    }

    /**
     * 发送消息
     */
    private void postMessage(int what, String message){
        // onDestroy sets handler to null, so this check makes callbacks that arrive after
        // destruction drop their messages.
        if(handler!=null)   handler.obtainMessage(what, message).sendToTarget();
    }

    /**
     * 校验资料，借款时跳转借款详情，否则提示
     */
    private void validateBorrowData(){
        // Called by both the borrow button and refreshData; the outcome depends on borrowPending
        // when the response is handled, not when the request was sent.
        Map postData = new HashMap();
        postData.put("service", "borrow.dataValid");

        loadingHelper.show();
        try {
            HttpUtils.postJson(getApplication(), postData, new JsonDecryptCallback(context){
                @Override
                public void onSuccess(Object o, Call call, Response response) {
                    super.onSuccess(o, call, response);
                    loadingHelper.hide();

                    JSONObject res = (JSONObject) o;
                    String status = res.getString("status");
                    if(status!=null){
                        if(status.equals("y")){
                            if(borrowPending){
                                navigateTo(BorrowDetailActivity.class);
                            }else {
                                postMessage(MSG_SHOW_ALERT, res.getString("borrowTip"));
                            }
                        }else{
                            postMessage(MSG_SHOW_TOAST, res.getString("msg"));
                        }
                    }else{
                        postMessage(MSG_SHOW_TOAST, "\u6570\u636e\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                    }
                }
            });
        }catch(Exception e){
            loadingHelper.hide();
            // Unlike refreshData, a failure here only shows a toast, so the grid stays visible.
            postMessage(MSG_SHOW_TOAST, e.getMessage());
        }
    }

    // 资料项列表适配器
    public class BorrowCreditDataAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public BorrowCreditDataAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        public int getCount(){
            return items.size();
        }

        /**
         * getItem and getItemId carry no data; the click listener works from the position and the
         * items list.
         */
        public Object getItem(int position){
            return null;
        }

        public long getItemId(int position){
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CreditItemHolder holder;
            // A recycled cell reuses the holder kept in its tag, skipping inflation and view
            // lookups.
            if(convertView == null){
                holder = new CreditItemHolder();

                convertView = inflater.inflate(R.layout.gridview_borrow_credit_data, null);
                holder.icon = (ImageButton)convertView.findViewById(R.id.icon);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.statusUnsubmitted = (LinearLayout)convertView.findViewById(R.id.layout_status_0);
                holder.statusSubmitted = (LinearLayout)convertView.findViewById(R.id.layout_status_1);

                convertView.setTag(holder);
            }else{
                holder = (CreditItemHolder)convertView.getTag();
            }

            holder.icon.setImageResource((int)items.get(position).get("icon"));
            holder.title.setText((String)items.get(position).get("title"));

            // Only 1 counts as submitted; 0 or any other value draws the unsubmitted circle and
            // label, and both branches set both layouts because a recycled cell may show the other
            // state.
            if((int)items.get(position).get("verified")==1){
                holder.icon.setBackgroundResource(R.drawable.circle_borrow_credit_data_submitted);
                holder.statusUnsubmitted.setVisibility(View.GONE);
                holder.statusSubmitted.setVisibility(View.VISIBLE);
            }else{
                holder.icon.setBackgroundResource(R.drawable.circle_borrow_credit_data_unsubmit);
                holder.statusSubmitted.setVisibility(View.GONE);
                holder.statusUnsubmitted.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Caches one cell's child views so getView skips findViewById on reused cells.
     */
    public final class CreditItemHolder {
        public ImageButton icon;
        public TextView title;
        public LinearLayout statusUnsubmitted;
        public LinearLayout statusSubmitted;
    }

    @Override
    protected void onDestroy() {
        // Pending runnables and messages are removed first, and handler is nulled after
        // super.onDestroy so later postMessage calls do nothing.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    /**
     * Created during field initialisation without a looper argument, so it binds to the looper of
     * the thread that builds the activity; each message carries a String in obj.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 800 shows a message, 801 a dialog and 802 a tip.
            switch(msg.what){
                case MSG_SHOW_TOAST: {
                    String message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;
                }
                case MSG_SHOW_ALERT: {
                    String message = (String) msg.obj;
                    // The dialog needs a live activity, so alerts arriving while it is finishing
                    // are dropped, whereas toasts are shown regardless.
                    if(!isFinishing()){
                        messageHelper.showWarningDialog(context, message);
                    }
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
}
