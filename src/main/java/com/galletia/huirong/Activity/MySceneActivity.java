/*
 * Shows a static scene screen whose four product buttons each raise the same coming-soon warning
 * dialog through messageHandler. It loads no data and never reassigns its handler, so the null
 * check in showMessage always passes here.
 */
package com.galletia.huirong.Activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.galletia.huirong.R;

public class MySceneActivity extends BaseActivity {
    private final Context context = this;
    /**
     * Handles the toast, alert and image-toast codes, each of which carries its text in msg.obj.
     * Other message codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message;

            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;
                case MSG_SHOW_ALERT:
                    message = (String) msg.obj;
                    // The dialog is skipped while the activity is finishing, since it would be
                    // attached to a window that is closing.
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, message);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    message = (String) msg.obj;
                    messageHelper.showImageToast(message);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MySceneActivity.this.setContentView(R.layout.activity_my_scene);

        // 设置标题文字
        super.setNavTitle(R.string.nav_title_my_scene);

        // 显示返回导航
        super.setupBackButton();

        // btn_prod_0 through btn_prod_3 have identical handlers. Each one goes through showMessage
        // rather than calling the dialog helper directly, so the isFinishing check in
        // handleMessage applies.
        MySceneActivity.this.findViewById(R.id.btn_prod_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySceneActivity.this.showMessage(MSG_SHOW_ALERT, "即将开放，敬请期待！");
            }
        });

        MySceneActivity.this.findViewById(R.id.btn_prod_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySceneActivity.this.showMessage(MSG_SHOW_ALERT, "即将开放，敬请期待！");
            }
        });

        MySceneActivity.this.findViewById(R.id.btn_prod_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySceneActivity.this.showMessage(MSG_SHOW_ALERT, "即将开放，敬请期待！");
            }
        });

        MySceneActivity.this.findViewById(R.id.btn_prod_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySceneActivity.this.showMessage(MSG_SHOW_ALERT, "即将开放，敬请期待！");
            }
        });
    }

    /**
     * Wraps the text in a Message taken from the handler's pool and queues it, so handleMessage
     * runs later on the main thread.
     */
    private void showMessage(int what, String message) {
        if (this.messageHandler != null) {
            Message msg = this.messageHandler.obtainMessage(what, message);
            msg.sendToTarget();
        }
    }
}
