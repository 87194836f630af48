/*
 * Shows one borrow record as a read-only list. The record arrives as a HashMap in the "data"
 * intent extra. Six of its fields become title/value rows in detailItems, and the amount goes
 * separately into a header TextView tinted with the record's status color. DetailInfoAdapter reads
 * detailItems directly, so initView fills the list before it attaches the adapter.
 */
package com.galletia.huirong.Activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galletia.huirong.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BorrowHistoryDetailActivity extends BaseActivity {
    /**
     * Rows for the list, each a map with "title" and "value" keys; the inner adapter shares this
     * list and reads it by position.
     */
    ArrayList<HashMap<String, Object>> detailItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_borrow_history_detail);
        setNavTitle(R.string.nav_title_borrow_detail);
        setupBackButton();
        detailItems = new ArrayList<>();
        HashMap<String, Object> data = (HashMap<String, Object>) getIntent().getExtras().get("data");
        // With an empty map no rows are built and the amount header keeps its layout text, so the
        // list shows nothing.
        if (data.size() > 0) {
            // Each pair is label then value. String.valueOf turns a missing key into the text
            // "null" rather than failing. The period gets a 天 suffix, so 30 becomes "30天".
            String[][] list = {
                    {"借款编号", String.valueOf(data.get("borrow_code"))},
                    {"借款期限", data.get("borrow_period") + "天"},
                    {"借款日期", String.valueOf(data.get("borrow_start_date"))},
                    {"还款日期", String.valueOf(data.get("borrow_end_date"))},
                    {"应还金额", String.valueOf(data.get("repay_amount"))},
                    {"借款状态", String.valueOf(data.get("borrow_status"))}
            };
            for (int i = 0; i < list.length; i++) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("title", list[i][0]);
                item.put("value", list[i][1]);
                detailItems.add(item);
            }
            TextView amountView = (TextView) findViewById(R.id.borrow_amount);
            String amount = data.get("borrow_amount") + "元";
            amountView.setText(amount);
            // Color.parseColor needs a color string such as "#FF0000" and throws
            // IllegalArgumentException for a value it cannot parse.
            amountView.setTextColor(Color.parseColor(String.valueOf(data.get("borrow_status_color"))));
        }
        final ListView listview = (ListView) findViewById(R.id.borrow_progress_listview);
        // Attached after detailItems is filled, so getCount sees all six rows, or zero.
        DetailInfoAdapter myAdapter = new DetailInfoAdapter(this);
        listview.setAdapter(myAdapter);
    }

    public final class DetailItemHolder {
        public TextView titleView;
        public TextView valueView;
    }

    /**
     * Adapter over the enclosing activity's detailItems; it keeps no copy, so it always shows the
     * list's current contents.
     */
    public class DetailInfoAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DetailInfoAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return detailItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        /**
         * Disabling every row makes the list display-only: rows cannot be clicked or selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Recycles views: a row is inflated only when view is null, and its two TextViews are
         * cached in a DetailItemHolder stored as the tag, so a reused row skips findViewById.
         */
        @Override
        public View getView(final int pos, View view, final ViewGroup parent) {
            DetailItemHolder holder = null;
            if (view == null) {
                holder = new DetailItemHolder();
                view = inflater.inflate(R.layout.listview_borrow_info, null);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.valueView = (TextView) view.findViewById(R.id.value);
                view.setTag(holder);
            } else {
                holder = (DetailItemHolder) view.getTag();
            }
            holder.titleView.setText((String) detailItems.get(pos).get("title"));
            holder.valueView.setText((String) detailItems.get(pos).get("value"));
            return view;
        }
    }
}
