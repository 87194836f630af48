// Stand-in for RollPagerView (com.jude.rollviewpager), the banner pager; no registry serves it.
// A support-library ViewPager that rolls on to the next page every few seconds while shown, each
// roll taking the time given to setAnimationDurtion.
package com.jude.rollviewpager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Extends ViewPager directly, unlike the library's RollPagerView, which is a RelativeLayout
 * holding a ViewPager and a page-hint view.
 */
public class RollPagerView extends ViewPager {

    private static final int ROLL_DELAY = 4000;

    private int animationDuration = 500;

    private final Runnable rollTask = new Runnable() {
        @Override
        public void run() {
            roll();
            postDelayed(this, ROLL_DELAY);
        }
    };

    public RollPagerView(Context context) {
        super(context);
    }

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationDurtion(int duration) {
        this.animationDuration = duration;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(rollTask, ROLL_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(rollTask);
        super.onDetachedFromWindow();
    }

    /** Moves to the next page (back to the first after the last) by a drag of animationDuration ms. */
    private void roll() {
        if (getAdapter() == null || getAdapter().getCount() < 2 || getWidth() == 0) {
            return;
        }
        if (getCurrentItem() == getAdapter().getCount() - 1) {
            setCurrentItem(0, true);
            return;
        }
        if (!beginFakeDrag()) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(0, getWidth());
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int dragged;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (isFakeDragging()) {
                    fakeDragBy(dragged - value);
                }
                dragged = value;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFakeDragging()) {
                    endFakeDrag();
                }
            }
        });
        animator.start();
    }
}
