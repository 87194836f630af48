/*
 * Shows a title-less screen with a bundled QR code image and the account string from AppConfig,
 * and offers three actions: close the screen, copy the account to the clipboard, or save the QR
 * drawable as a JPEG in a folder named after the account on external storage. Every piece of user
 * feedback goes through sendMessage into the handler, which picks a toast, a warning dialog or an
 * image toast from msg.what. onCreate must set up toastUtil before any message is handled.
 * onDestroy drops pending messages and nulls the handler, so later sendMessage calls do nothing.
 */
package com.galletia.huirong.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galletia.huirong.R;
import com.galletia.huirong.Utils.ToastUtils;
import com.galletia.huirong.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class QrcodeActivity extends Activity {
    /**
     * msg.what values for the handler below: 800 shows a plain toast, 801 a warning dialog and 802
     * an image toast.
     */
    public static final int MSG_SHOW_ERROR = 800;
    public static final int MSG_SHOW_DIALOG = 801;
    public static final int MSG_SHOW_SUCCESS = 802;

    /**
     * Kept so the anonymous listeners and the handler can pass this activity wherever a Context or
     * an Activity is needed, as in the cast inside the permission request.
     */
    private final Context context = this;
    /**
     * Message codes 800–802 are shared with RepaymentActivity, which handles the same values by
     * number.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case casts msg.obj to String, so a sender must attach a String, as sendMessage
            // does. Any other code matches no case and is ignored.
            switch (msg.what) {
                case MSG_SHOW_ERROR: {
                    String message = (String) msg.obj;
                    toastUtil.showToast(message);
                    break;
                }
                case MSG_SHOW_DIALOG: {
                    String message = (String) msg.obj;
                    // A dialog needs a live window, so the warning is skipped once the activity
                    // has begun finishing.
                    if (!isFinishing()) {
                        toastUtil.showWarningDialog(context, message);
                    }
                    break;
                }
                case MSG_SHOW_SUCCESS: {
                    String message = (String) msg.obj;
                    toastUtil.showImageToast(message);
                    break;
                }
            }
        }
    };
    protected Typeface iconTypeface;
    private ToastUtils toastUtil;
    Button closeButton, copyButton, downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Loaded before the layout is inflated and applied only to the close button, so that
        // button's text renders with the icon font.
        iconTypeface = AppConfig.loadTypeface(getAssets(), "fonts/iconfont.ttf");
        setContentView(R.layout.activity_qrcode);
        toastUtil = ToastUtils.getInstance();
        // The shared ToastUtils instance is given the application context rather than this
        // activity, so the singleton does not keep the activity alive after it is destroyed.
        toastUtil.context = getApplicationContext();
        closeButton = (Button)findViewById(R.id.btn_layer_close);
        closeButton.setTypeface(iconTypeface);
        copyButton = (Button)findViewById(R.id.btn_copy);
        downloadButton = (Button)findViewById(R.id.btn_download);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrcodeActivity.this.finish();
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取剪贴板管理器：
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the same account string that the screen shows in the wxmp_account text
                // view.
                clip.setText(AppConfig.wxmpAccount);
                sendMessage(MSG_SHOW_SUCCESS, "复制成功");
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission is missing, the request is made and the error toast is shown
                // at once. Nothing is saved on this click, and this class has no permission-result
                // callback, so the user has to tap again after granting.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity)context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    sendMessage(MSG_SHOW_ERROR, "请在应用管理中打开“内存卡”访问权限！");
                } else {
                    //获取图片
                    Resources r = context.getResources();
                    Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.img_qrcode);

                    // The folder is named after the account string and sits under the external
                    // storage root. It is created only if it does not already exist.
                    File appDir = new File(Environment.getExternalStorageDirectory(), AppConfig.wxmpAccount);
                    if (!appDir.exists()) {
                        appDir.mkdir();
                    }
                    // A millisecond timestamp name keeps repeated saves from overwriting each
                    // other, unless two saves fall in the same millisecond.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    File file = new File(appDir, fileName);
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        // 100 is the highest JPEG quality the compressor accepts.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        sendMessage(MSG_SHOW_ERROR, "保存失败，请重试！");
                        // Returns before the gallery steps, so a file that failed to write is
                        // never inserted or reported as saved.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendMessage(MSG_SHOW_ERROR, "保存失败，请重试！");
                        return;
                    }
                    // 其次把文件插入到系统图库
                    try {
                        // A failure here is only logged. The file stays on disk and success is
                        // still reported.
                        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // 最后通知图库更新
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + file.getPath())));
                    sendMessage(MSG_SHOW_SUCCESS, "保存成功");
                }
            }
        });
        TextView layerTitle = (TextView)findViewById(R.id.layer_title);
        TextView wxmpAccount = (TextView)findViewById(R.id.wxmp_account);
        layerTitle.setText("关注" + getResources().getString(R.string.app_name) + "微信公众号");
        wxmpAccount.setText(AppConfig.wxmpAccount);

    }

    /**
     * Queues the feedback on the handler's main-thread loop. Once onDestroy has set handler to
     * null, calls are skipped without error.
     */
    private void sendMessage(int what, String message) {
        if(handler != null) {
            handler.obtainMessage(what, message).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed before teardown, so no toast or dialog fires for a
        // destroyed activity. Nulling the handler afterwards turns any later sendMessage into a
        // no-op.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        handler = null;
    }
}
