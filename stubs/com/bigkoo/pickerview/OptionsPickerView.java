// Stand-in for Android-PickerView's options picker (com.bigkoo.pickerview); no registry serves it.
// A dialog with two single-choice lists side by side (the first list and, for the item chosen
// there, the second); its OK button hands the chosen indexes to the listener.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class OptionsPickerView {

    /** The pick listener: options3 is always 0 (two lists); v is the picker's view. */
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private final Context context;
    private final OnOptionsSelectListener listener;
    private List<String> options1Items;
    private List<List<String>> options2Items;
    private int selected1;
    private int selected2;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Sets the first list and, for each of its items, the second list. */
    public void setPicker(List<String> options1Items, List<List<String>> options2Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        selected1 = 0;
        selected2 = 0;
    }

    /** Shows the picker, starting at the last pick. */
    public void show() {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final ListView list1 = newList("options1");
        final ListView list2 = newList("options2");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                (int) (240 * context.getResources().getDisplayMetrics().density), 1);
        layout.addView(list1, params);
        layout.addView(list2, params);

        setItems(list1, options1Items, selected1);
        setItems(list2, options2Items.get(selected1), selected2);
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setItems(list2, options2Items.get(position), 0);
            }
        });

        new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected1 = list1.getCheckedItemPosition();
                        selected2 = list2.getCheckedItemPosition();
                        listener.onOptionsSelect(selected1, selected2, 0, layout);
                    }
                })
                .show();
    }

    private ListView newList(String tag) {
        ListView list = new ListView(context);
        list.setTag(tag);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return list;
    }

    private void setItems(ListView list, List<String> items, int checked) {
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
        list.setItemChecked(checked, true);
        list.setSelection(checked);
    }
}
