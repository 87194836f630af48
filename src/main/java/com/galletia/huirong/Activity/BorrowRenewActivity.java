/*
 * Shows the renewal screen for a borrow passed in the launching Intent under "data": its repay
 * amount, the props tied to renewal with whether the user owns each, and a confirm button that
 * posts "borrow.renew". refreshData runs on every onResume, so ownership is reloaded after
 * returning from PropsShopActivity. The props list is rebuilt from "borrow.borrowRenewProps" and
 * PropsAdapter reads it from the activity field. A successful renewal is routed as handler message
 * 816 to a dialog whose button closes the activity. onDestroy clears and nulls the handler so late
 * callbacks are dropped.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.ImageView;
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

public class BorrowRenewActivity extends BaseActivity {

    /**
     * Borrow map taken from the Intent extras; the keys read are "repay_amount", "borrow_amount"
     * and "borrow_code". initView dereferences the extras without a check, so the activity must be
     * started with them.
     */
    HashMap<String, Object> data;

    TextView repayAmountView;

    Button buyButton;

    Button confirmButton;

    /**
     * Prop rows, each a map with "name", "image", "type" and a "status" of "YES" or "NO".
     */
    ArrayList<HashMap<String, Object>> props;

    PropsAdapter propsAdapter;

    ListView propsListView;

    /**
     * Handled only by this activity's handler, where it opens the renewal success dialog.
     */
    private static final int RENEW_SUCCESS_WHAT = 816;

    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_borrow_renew);

        initView();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Refreshing here rather than in onCreate reloads prop ownership each time the screen
        // returns to the foreground, for example after buying in the shop.
        refreshData();
    }

    @Override
    protected void initView() {

        super.initView();

        this.setContentView(R.layout.activity_borrow_renew);

        this.setNavTitle(R.string.nav_title_borrow_new);

        this.setupBackButton();

        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        data = (HashMap<String, Object>) getIntent().getExtras().get("data");

        // One font instance is loaded and shared by the amount and period views.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/number.ttf");

        repayAmountView = (TextView) this.findViewById(R.id.repay_amount);

        // DecimalFormat.format(Object) accepts only Number values, so "repay_amount" must be
        // stored as a number.
        repayAmountView.setText(decimalFormat.format(data.get("repay_amount")));

        repayAmountView.setTypeface(typeface);

        ((TextView) this.findViewById(R.id.borrow_period)).setTypeface(typeface);

        buyButton = (Button) this.findViewById(R.id.btn_buy);

        confirmButton = (Button) this.findViewById(R.id.btn_confirm);

        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                navigateTo(PropsShopActivity.class);

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                renewBorrow();

            }
        });


        props = new ArrayList<>();

        propsAdapter = new PropsAdapter(this);

        propsListView = (ListView) this.findViewById(R.id.props_listview);

        propsListView.setAdapter(propsAdapter);

        // Rows stay clickable because PropsAdapter does not override isEnabled, unlike the
        // timeline adapter in the progress screen.
        propsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {

                // status is the "YES"/"NO" string set in refreshData from user_prop_id.
                String status = props.get(position).get("status").toString();

                if (status.equals("YES")) {

                    sendMessage(MSG_SHOW_TOAST, "您已经购买了此道具！");

                } else {

                    // The shop receives only the clicked prop's type.
                    JSONObject param = new JSONObject();

                    param.put("type", props.get(position).get("type"));

                    sendMessage(MSG_SHOW_TOAST, "需购买此道具才能续借哦！");

                    navigateWithData(PropsShopActivity.class, param);

                }

            }
        });
    }

    @Override
    protected void refreshData() {

        super.refreshData();

        // Here the loading view is shown before posting, whereas renewBorrow shows it inside the
        // posted runnable.
        loadingHelper.show();

        handler.post(new Runnable() {

            @Override
            public void run() {

                Map params = new HashMap<String, Object>();

                params.put("service", "borrow.borrowRenewProps");

                // The request carries the borrow amount from the intent data.
                params.put("amount", data.get("borrow_amount"));

                try {

                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {

                        @Override
                        public void onSuccess(Object obj, Call call, Response response) {
                            super.onSuccess(obj, call, response);

                            loadingHelper.hide();

                            JSONObject result = (JSONObject) obj;

                            String status = result.getString("status");

                            if (status != null) {

                                if (status.equals("y")) {

                                    JSONArray array = result.getJSONArray("data");

                                    // A fresh list is assigned; an empty "data" array leaves it
                                    // empty.
                                    props = new ArrayList<>();

                                    if (array.size() > 0) {

                                        for (int i = 0; i < array.size(); i++) {

                                            HashMap<String, Object> item = new HashMap<>();

                                            JSONObject prop = array.getJSONObject(i);

                                            item.put("name", prop.getString("name"));

                                            item.put("image", prop.getString("image"));

                                            item.put("type", prop.getString("type"));

                                            // a prop the user already owns carries a user_prop_id
                                            item.put("status", prop.getString("user_prop_id") == null ? "NO" : "YES");

                                            // A prop whose user_prop_id is absent or null is
                                            // marked "NO".
                                            props.add(item);
                                        }
                                    }

                                    // Notified even when the list is empty, so rows from an
                                    // earlier response are cleared.
                                    propsAdapter.notifyDataSetChanged();

                                } else {

                                    sendMessage(MSG_SHOW_TOAST, result.getString("msg"));

                                }
                            } else {
                                sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }
                        }
                    });

                } catch (Exception e) {

                    loadingHelper.hide();

                    showErrorView(e.getMessage());
                }
            }
        });
    }

    private void sendMessage(int what, String value) {
        if (handler != null) {
            handler.obtainMessage(what, value).sendToTarget();
        }
    }

    private void renewBorrow() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                Map params = new HashMap<String, Object>();

                params.put("service", "borrow.renew");

                // The borrow is identified to the server by its code from the intent data.
                params.put("borrow_code", data.get("borrow_code"));

                loadingHelper.show();

                try {

                    HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {

                        @Override
                        public void onSuccess(Object obj, Call call, Response response) {
                            super.onSuccess(obj, call, response);

                            loadingHelper.hide();

                            JSONObject result = (JSONObject) obj;

                            String status = result.getString("status");

                            if (status != null) {

                                if (status.equals("y")) {

                                    // Success uses the private message code so it opens a dialog
                                    // instead of a toast.
                                    sendMessage(RENEW_SUCCESS_WHAT, result.getString("msg"));
                                } else {
                                    sendMessage(MSG_SHOW_TOAST, result.getString("msg"));
                                }

                            } else {
                                sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                            }

                        }

                    });

                } catch (Exception e) {

                    loadingHelper.hide();

                    // Unlike refreshData, a request error here shows a toast and keeps the renewal
                    // screen in place.
                    sendMessage(MSG_SHOW_TOAST, e.getMessage());

                }

            }
        });
    }

    @Override
    protected void onDestroy() {

        handler.removeCallbacksAndMessages(null);

        loadingHelper.hide();

        super.onDestroy();

        handler = null;
    }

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

                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, notice);
                    }

                    break;

                case MSG_SHOW_LONG_TOAST:

                    String success = (String) msg.obj;

                    messageHelper.showImageToast(success);

                    break;

                case RENEW_SUCCESS_WHAT:

                    String renewSuccess = (String) msg.obj;

                    // The dialog is only built while the activity is not finishing, so it never
                    // attaches to a closing window.
                    if (!isFinishing()) {

                        new MaterialDialog.Builder(context)
                                .title(R.string.dialog_title_renew_success)
                                .content(renewSuccess)
                                .positiveText(R.string.dialog_positive_text)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // Confirming the success dialog closes the renewal screen.
                                        finish();

                                    }
                                })
                                .show();
                    }
                    break;
            }
        }
    };

    /**
     * Binds props to image tiles with an ownership background, using the view holder pattern and
     * the outer activity's fields.
     */
    public class PropsAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public PropsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return props.size();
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
        public View getView(final int i, View view, ViewGroup viewGroup) {

            PropsViewHolder holder;

            // A new row is inflated only when no recycled view is offered; its holder is kept in
            // the view tag.
            if (view == null) {
                holder = new PropsViewHolder();

                view = inflater.inflate(R.layout.listview_borrow_props, null);

                holder.propImageView = (ImageView) view.findViewById(R.id.prop_image);

                holder.propStatusView = (RelativeLayout) view.findViewById(R.id.prop_status);

                view.setTag(holder);
            } else {
                holder = (PropsViewHolder) view.getTag();
            }

            // The drawable is resolved by name. For example, image "3" looks up img_prop_3;
            // getIdentifier returns 0 when no such drawable exists.
            holder.propImageView.setImageResource(getResources().getIdentifier("img_prop_" + props.get(i).get("image"), "drawable", getPackageName()));

            // Owned props get the primary colour and others grey; both branches set the background
            // so recycled rows never keep a stale state.
            if (props.get(i).get("status").toString().equals("YES")) {
                holder.propStatusView.setBackgroundColor(getResources().getColor(R.color.color_primary));
            } else {
                holder.propStatusView.setBackgroundColor(Color.parseColor("#CCCCCC"));
            }

            return view;
        }
    }

    public final class PropsViewHolder {

        public ImageView propImageView;

        public RelativeLayout propStatusView;
    }

}
