/*
 * Singleton that shows centred toasts and MaterialDialog prompts. The toast methods read the
 * public context field, which must be set before the first call. They enlarge the padding of the
 * default toast view and cancel the toast after 2000 ms through a Handler, so it closes sooner
 * than LENGTH_LONG would. The dialog methods take their own Context instead.
 */
package com.galletia.huirong.Utils;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galletia.huirong.R;

public final class ToastUtils {

    public Context context;

    private volatile static ToastUtils instance;

    private ToastUtils(){

    }

    /**
     * Double-checked locking: volatile on instance makes the fully built object visible to threads
     * that skip the lock.
     */
    public static ToastUtils getInstance(){
        if(instance == null){
            synchronized (ToastUtils.class){
                if(instance == null){
                    instance = new ToastUtils();
                }
            }
        }
        return instance;
    }

    public void showToast(String message){

        final Toast toast = Toast.makeText(this.context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The casts rely on the default toast view being a LinearLayout whose first child is the
        // message TextView.
        LinearLayout toastView = (LinearLayout)toast.getView();

        TextView messageTextView = (TextView)toastView.getChildAt(0);

        messageTextView.setTextSize(13);  //调整字体大小
        messageTextView.setPadding(55, 30, 55, 30);

        toast.show();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toast.cancel();
            }
        }, 2000);
    }

    public void showImageToast(String message){

        final Toast toast = Toast.makeText(this.context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastView = (LinearLayout)toast.getView();

        TextView messageTextView = (TextView)toastView.getChildAt(0);

        messageTextView.setTextSize(13);  //调整字体大小
        // Here the padding goes on the whole toast layout, not on the text as in showToast.
        toastView.setPadding(55, 30, 55, 40);

        toast.show();

        // The layout is made vertical and the image inserted at index 0, so the image sits above
        // the message.
        toastView.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this.context);
        imageView.setImageResource(R.drawable.img_toast_done);
        toastView.addView(imageView,0);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                toast.cancel();
            }
        }, 2000);
    }

    //提示框
    public void showWarningDialog(Context context, String content){
        // Back presses and outside taps cannot dismiss this dialog; its single positive button has
        // no click handler attached.
        new MaterialDialog.Builder(context)
                .title(R.string.dialog_title_warning)
                .content(content)
                .positiveText(R.string.dialog_positive_text)
                .cancelable(false)
                .show();
    }

    //升级提示框
    public static void showUpdateDialog(Context context, String message, final JsonCallback callback){
        // The dialog cannot be dismissed by back presses or outside taps. Its only button calls
        // callback.onFinish, so a null callback throws when the button is pressed.
        new MaterialDialog.Builder(context)
                .title(R.string.dialog_title_warning)
                .content(message)
                .cancelable(false)
                .positiveText("马上更新")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        callback.onFinish();
                    }
                })
                .show();
    }
}
