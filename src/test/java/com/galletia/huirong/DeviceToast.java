/*
 * Replaces Robolectric's Toast.makeText so each text toast carries a device-like view: a
 * LinearLayout whose only child is a TextView holding the message, set on the toast Robolectric
 * builds.
 */
package com.galletia.huirong;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: a device gives a text toast of an app that targets SDK 29 its view (a
 * LinearLayout holding the message's TextView), which ToastUtils styles; Robolectric's toast has
 * none.
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // A device shows a toast without a text as an empty one; Robolectric's needs a text.
        Toast toast = ShadowToast.makeText(context, text == null ? "" : text, duration);
        // The TextView gets the text exactly as passed, null included; only Robolectric's toast
        // received the empty-string substitute.
        LinearLayout view = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
