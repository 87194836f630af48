/*
 * Colours the status bar of one activity.
 */
package com.galletia.huirong.Utils;

import android.app.Activity;
import android.view.WindowManager;

public final class StatusBarUtil {

    // 设置状态栏颜色, colorId is a colour resource
    public static void setColor(Activity activity, int colorId) {
        // The window has to draw the system bar backgrounds for setStatusBarColor to show.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorId));
    }
}
