/*
 * ListView that measures to the full height of all its rows rather than a bounded height.
 */
package com.galletia.huirong.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewUtils extends ListView {

    public ListViewUtils(Context context) {
        super(context);
    }

    public ListViewUtils(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListViewUtils(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 fits in the MeasureSpec size bits and leaves its two mode bits
        // clear. AT_MOST with this bound lets the list take the height of all its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
