// Stand-in for Umeng share's SocializeUtils (com.umeng.socialize.utils); no registry serves Umeng.
package com.umeng.socialize.utils;

import android.app.Dialog;

public class SocializeUtils {

    /** Dismisses the dialog if there is one and it shows. */
    public static void safeCloseDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
