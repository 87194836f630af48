// Stand-in for RollViewPager's static pager adapter (com.jude.rollviewpager, StaticPagerAdapter,
// under its decompiled name a.c); no registry serves it. a(container, position) makes a page's view.
package com.jude.rollviewpager.a;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class c extends PagerAdapter {

    public abstract View a(ViewGroup container, int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = a(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
