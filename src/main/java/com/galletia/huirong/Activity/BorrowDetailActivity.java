/*
 * Lets the user pick a borrow amount and a period from two grids, shows the fee and repayment
 * those choices give, and submits them as a borrow application. onCreate builds the views, then
 * refreshData sends a "borrow.products" request. Its callback rebuilds productList and periodList,
 * redraws both grids and calls updateSummary. A cell click stores the chosen index and recomputes
 * the summary. The submit button calls applyBorrow, which sends the chosen pair and, based on the
 * reply, opens a follow-up screen or shows a warning. User messages go through sendMessage to the
 * handler, which onDestroy clears and then sets to null.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class BorrowDetailActivity extends BaseActivity {

    /**
     * Rows are built in refreshData. Product rows hold "amount" (Integer), "rate" (Float) and
     * "status" (Integer). Period rows hold "peroid" (Integer) and "status". updateSummary casts
     * to exactly these types, so a type change here must be matched there.
     */
    ArrayList<HashMap<String, Object>> periodList, productList;
    /**
     * gridViewAmount shows productList through amountAdapter, and gridViewPeriod shows periodList
     * through periodAdapter.
     */
    GridView gridViewPeriod, gridViewAmount;
    /**
     * Both adapters are inner classes that read the activity's current lists and selected indexes
     * on every call, so swapping a list and calling notifyDataSetChanged is enough to redraw.
     */
    BorrowDetailActivity.AmountAdapter amountAdapter;
    BorrowDetailActivity.PeriodAdapter periodAdapter;

    TextView borrowAmountText, repaymentAmountText, serviceFeeText, borrowPeriodText, loanAmountText;
    Button btnFeeLink, btnSubmit;

    /**
     * Indexes into productList and periodList, which the adapters draw as selected. They start at
     * 0, the first cell.
     */
    int selectedAmountPosition = 0;
    int selectedPeriodPosition = 0;

    /**
     * Kept as a field because inside the anonymous handler, listeners and callbacks "this" is the
     * inner object, not the activity.
     */
    private final Context activityContext = this;

    /**
     * Shows user messages on the UI thread: 800 a toast, 801 a warning dialog, 802 an image toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message carries its text in msg.obj as a String, which sendMessage puts there;
            // unknown codes are ignored.
            super.handleMessage(msg);
            String message;
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;
                case MSG_SHOW_ALERT:
                    message = (String) msg.obj;
                    // The dialog is skipped once the activity is finishing, since it needs the
                    // activity's window to show on.
                    if (!isFinishing())
                        messageHelper.showWarningDialog(activityContext, message);
                    break;
                case MSG_SHOW_LONG_TOAST:
                    message = (String) msg.obj;
                    messageHelper.showImageToast(message);
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first: refreshData uses the loading layout and the adapters it sets
        // up.
        this.initView();
        refreshData();

    }

    @Override
    protected void onResume() {
        // The products are not fetched again here, so they load once for each creation of the
        // screen.
        super.onResume();
    }

    @Override
    protected void initView() {
        super.initView();
        // The layout is set before any findViewById below, which would otherwise find nothing.
        this.setContentView(R.layout.activity_borrow_detail);
        super.setNavTitle(R.string.nav_title_borrow_detail_small);
        super.setupBackButton();
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));
        // Empty lists at start make both adapters report zero cells and make validateSelection
        // refuse until data arrives.
        productList = new ArrayList<HashMap<String, Object>>();
        periodList = new ArrayList<HashMap<String, Object>>();
        borrowAmountText = (TextView) findViewById(R.id.borrow_amount_value);
        repaymentAmountText = (TextView) findViewById(R.id.repayment_amount_value);
        serviceFeeText = (TextView) findViewById(R.id.borrow_service_fee);
        borrowPeriodText = (TextView) findViewById(R.id.borrow_period);
        loanAmountText = (TextView) findViewById(R.id.loan_amount);
        btnFeeLink = (Button) findViewById(R.id.btn_borrow_fee_link);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        gridViewAmount = (GridView) findViewById(R.id.gridViewBorrowAmount);
        amountAdapter = new BorrowDetailActivity.AmountAdapter(this);
        gridViewAmount.setAdapter(amountAdapter);
        gridViewAmount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each cell currently laid out is reset to the unselected look; the casts assume
                // every cell is a LinearLayout whose children are all TextViews, as the cell
                // layouts give. Cells scrolled out of view are restyled later by getView from the
                // stored index.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    LinearLayout yourP = (LinearLayout) parent.getChildAt(i);
                    for (int j = 0; j < yourP.getChildCount(); j++) {
                        TextView yourChild = (TextView) yourP.getChildAt(j);
                        yourChild.setTextColor(Color.parseColor("#888888"));
                        yourChild.setBackgroundResource(R.drawable.button_borrow_select);
                    }
                }
                // Only the first child of the clicked cell gets the selected look.
                LinearLayout currentLinear = (LinearLayout) view;
                TextView currentTextView = (TextView) currentLinear.getChildAt(0);
                currentTextView.setBackgroundResource(R.drawable.button_borrow_selected);
                currentTextView.setTextColor(Color.parseColor("#ffffff"));
                // Store the index before updateSummary, which reads it.
                selectedAmountPosition = position;
                updateSummary();
            }
        });
        gridViewPeriod = (GridView) findViewById(R.id.gridViewBorrowPeriod);
        periodAdapter = new BorrowDetailActivity.PeriodAdapter(this);
        gridViewPeriod.setAdapter(periodAdapter);
        gridViewPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same restyling as the amount grid, applied to the period cells.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    LinearLayout yourP = (LinearLayout) parent.getChildAt(i);
                    for (int j = 0; j < yourP.getChildCount(); j++) {
                        TextView yourChild = (TextView) yourP.getChildAt(j);
                        yourChild.setTextColor(Color.parseColor("#888888"));
                        yourChild.setBackgroundResource(R.drawable.button_borrow_select);
                    }
                }
                LinearLayout currentLinear = (LinearLayout) view;
                TextView currentTextView = (TextView) currentLinear.getChildAt(0);
                currentTextView.setBackgroundResource(R.drawable.button_borrow_selected);
                currentTextView.setTextColor(Color.parseColor("#ffffff"));
                // Store the index before updateSummary, which reads it.
                selectedPeriodPosition = position;
                updateSummary();
            }
        });

        btnFeeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject nextParams = new JSONObject();
                // The title is passed as a string resource id (an int), not as text.
                nextParams.put("title", R.string.borrow_fee_title);
                nextParams.put("url", AppConfig.borrowFeeUrl);
                navigateWithData(WebviewActivity.class, nextParams);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyBorrow();
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // The loader is hidden again either in onSuccess or in the catch below.
        loadingHelper.show();
        // Posting defers the request to a later turn of the main thread's message loop rather than
        // starting it inside onCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> inputs = new HashMap<String, Object>();
                inputs.put("service", "borrow.products");

                try {
                    // The decoded reply reaches onSuccess as a JSONObject; an exception thrown
                    // while starting the request goes to the catch, which hides the loader and
                    // shows an error view instead of a toast.
                    HttpUtils.postJson(getApplication(), inputs, new JsonDecryptCallback(activityContext) {
                        @Override
                        public void onSuccess(Object responseDecodedData, Call call, Response response) {
                            super.onSuccess(responseDecodedData, call, response);
                            loadingHelper.hide();
                            JSONObject deData = (JSONObject) responseDecodedData;
                            // "y" means success; any other status shows the server's "msg", and a
                            // missing status shows a generic error toast.
                            String status = deData.getString("status");
                            if (status != null) {
                                if (status.equals("y")) {
                                    JSONObject rs = deData.getJSONObject("data");
                                    JSONArray products = rs.getJSONArray("products");
                                    JSONArray periodArr = rs.getJSONArray("period");
                                    // New lists replace the old ones; the adapters pick them up
                                    // because they read the fields on each call.
                                    productList = new ArrayList<HashMap<String, Object>>();
                                    periodList = new ArrayList<HashMap<String, Object>>();
                                    //initial products
                                    for (int i = 0; i < products.size(); i++) {
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        JSONObject obj = (JSONObject) products.get(i);
                                        // getIntValue and getFloatValue return primitives, which
                                        // box into the Integer and Float that updateSummary casts
                                        // to.
                                        map.put("amount", obj.getIntValue("amount"));
                                        map.put("rate", obj.getFloatValue("rate"));
                                        map.put("status", obj.getIntValue("status"));
                                        productList.add(map);
                                    }
                                    //initial period
                                    for (int i = 0; i < periodArr.size(); i++) {
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        JSONObject obj = (JSONObject) periodArr.get(i);
                                        // The server's "date" is stored under "peroid", the key
                                        // every reader in this class uses.
                                        map.put("peroid", obj.getIntValue("date"));
                                        map.put("status", obj.getIntValue("status"));
                                        periodList.add(map);
                                    }
                                    amountAdapter.notifyDataSetChanged();
                                    periodAdapter.notifyDataSetChanged();
                                    // Fills the summary for the current indexes, which are the
                                    // first cells unless a cell was already clicked.
                                    updateSummary();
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
     * Computes fee = amount × rate × days and repayment = amount + fee in float. Example: amount
     * 1000, rate 0.001, period 14 gives fee 1000 × 0.001 × 14 = 14.0 and repayment 1014.0. If
     * either list is empty, only the validation toast is shown and the texts stay as they were.
     */
    private void updateSummary() {
        if (validateSelection()) {
            // validateSelection checks only that the lists are non-empty, so this relies on the
            // stored indexes being inside them.
            borrowAmountText.setText(decimalFormat.format(productList.get(selectedAmountPosition).get("amount")));
            borrowPeriodText.setText(periodList.get(selectedPeriodPosition).get("peroid") + "天");
            float serviceFee = ((Integer) productList.get(selectedAmountPosition).get("amount"))
                    * ((Float) productList.get(selectedAmountPosition).get("rate"))
                    * ((Integer) periodList.get(selectedPeriodPosition).get("peroid"));
            float totalRepayment = ((Integer) productList.get(selectedAmountPosition).get("amount"))
                    + serviceFee;
            repaymentAmountText.setText(decimalFormat.format(totalRepayment));
            serviceFeeText.setText(decimalFormat.format(serviceFee));
            // The loan amount copies the already formatted borrow amount text rather than
            // formatting it again.
            loanAmountText.setText(borrowAmountText.getText());
        }

    }

    /**
     * Sends the selected amount and period as "borrow.apply" and routes by the reply. Nothing is
     * sent if either list is empty.
     */
    private void applyBorrow() {
        if (validateSelection()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Final so the callback can read the same amount and period back out when it
                    // opens the next screen.
                    final HashMap<String, Object> inputs = new HashMap<String, Object>();
                    inputs.put("service", "borrow.apply");
                    inputs.put("amount", productList.get(selectedAmountPosition).get("amount"));
                    inputs.put("period", periodList.get(selectedPeriodPosition).get("peroid"));
                    // Device model and SDK level are joined into one string, for example "Pixel -
                    // 28".
                    inputs.put("device_model", android.os.Build.MODEL + " - " + android.os.Build.VERSION.SDK);
                    inputs.put("os_version", android.os.Build.VERSION.RELEASE);
                    loadingHelper.show();
                    try {
                        HttpUtils.postJson(getApplication(), inputs, new JsonDecryptCallback(activityContext) {
                            @Override
                            public void onSuccess(Object responseDecodedData, Call call, Response response) {
                                super.onSuccess(responseDecodedData, call, response);
                                loadingHelper.hide();
                                JSONObject deData = (JSONObject) responseDecodedData;
                                String status = deData.getString("status");
                                if (status != null) {
                                    // Status "n" with errcode 525 opens the investigate screen,
                                    // "y" opens the confirm screen, both with the same amount and
                                    // period. Any other status shows the server's "msg" as a
                                    // warning dialog.
                                    if (status.equals("n") && deData.getIntValue("errcode") == 525) {
                                        JSONObject nextParams = new JSONObject();
                                        nextParams.put("amount", inputs.get("amount"));
                                        nextParams.put("period", inputs.get("period"));
                                        navigateWithData(BorrowInvestigateActivity.class, nextParams);
                                    } else if (status.equals("y")) {
                                        JSONObject nextParams = new JSONObject();
                                        nextParams.put("amount", inputs.get("amount"));
                                        nextParams.put("period", inputs.get("period"));
                                        navigateWithData(BorrowConfirmActivity.class, nextParams);
                                    } else {
                                        sendMessage(MSG_SHOW_ALERT, deData.getString("msg"));
                                    }
                                } else {
                                    sendMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                                }
                            }

                        });
                    } catch (Exception err) {
                        loadingHelper.hide();
                        // Unlike refreshData, a failure to start this request shows a toast and
                        // leaves the form in place.
                        sendMessage(MSG_SHOW_TOAST, err.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Both the handler and the message target are on the main thread. The null check matters
     * because onDestroy sets handler to null, so a reply that arrives later is dropped instead of
     * throwing.
     */
    private void sendMessage(int what, String value) {

        if (handler != null) {
            Message m = handler.obtainMessage(what, value);
            m.sendToTarget();
        }
    }

    /**
     * Returns false and shows a toast when either list is empty; it does not check the selected
     * indexes.
     */
    private boolean validateSelection() {
        boolean result = true;
        if (productList.size() < 1 || periodList.size() < 1) {
            result = false;
            sendMessage(MSG_SHOW_TOAST, "获取借款产品失败，请后退重新借款！");
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Pending posted requests and queued messages are removed before the handler is set to
        // null, so no request starts and no message shows after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        handler = null;
    }

    /**
     * Draws one cell per entry in productList. getItem and getItemId are placeholders, so the
     * click listener works from the position alone.
     */
    public class AmountAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public AmountAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return productList.size();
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
            ViewHolder holder = null;
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.gridview_borrow_amount, null);
                holder.amount = (TextView) convertView.findViewById(R.id.amount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows the integer amount followed by the yuan suffix.
            holder.amount.setText(productList.get(position).get("amount") + "元");
            // The selected position is drawn as selected and every other one as unselected, so a
            // reused cell never keeps another cell's look.
            if (position == selectedAmountPosition) {
                holder.amount.setTextColor(getResources().getColor(R.color.color_white));
                holder.amount.setBackgroundResource(R.drawable.border_button_normal_active);
            } else {
                holder.amount.setTextColor(Color.parseColor("#888888"));
                holder.amount.setBackgroundResource(R.drawable.button_borrow_select);
            }
            return convertView;
        }

    }

    /**
     * Mirrors AmountAdapter over periodList, using the period cell layout and a day suffix.
     */
    public class PeriodAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public PeriodAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return periodList.size();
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
            ViewHolder holder = null;
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.gridview_borrow_peroid, null);
                holder.peroid = (TextView) convertView.findViewById(R.id.peroid);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.peroid.setText(periodList.get(position).get("peroid") + "天");
            // Each cell is drawn either selected or unselected, so a reused cell never keeps
            // another cell's look.
            if (position == selectedPeriodPosition) {
                holder.peroid.setTextColor(getResources().getColor(R.color.color_white));
                holder.peroid.setBackgroundResource(R.drawable.border_button_normal_active);
            } else {
                holder.peroid.setTextColor(Color.parseColor("#888888"));
                holder.peroid.setBackgroundResource(R.drawable.button_borrow_select);
            }
            return convertView;
        }

    }

    /**
     * Shared by both adapters; each fills and reads only its own field and leaves the other null.
     */
    public final class ViewHolder {
        public TextView amount;
        public TextView peroid;

    }
}
