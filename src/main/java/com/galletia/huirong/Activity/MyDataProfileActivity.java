/*
 * Runs a screen where the user enters a real name and ID number, uploads three identity photos and
 * then submits the profile. On every resume it fetches the saved profile with the
 * "account.profile" service, unless a camera trip is under way. The fetch fills the three photo
 * slots and both text fields, and locks the fields when verify is 1. Tapping a tile records its
 * slot, checks permissions, opens the camera with a MediaStore output Uri, then compresses the
 * picture off the main thread and uploads it under the slot's field name. idCardPhotos is the
 * state shared by the fetch, the adapter, the upload result and the submit checks; submit sends
 * only the name and ID number, and only once all three slots hold a URL.
 */
package com.galletia.huirong.Activity;

import okhttp3.Call;
import okhttp3.Response;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.BitmapUtils;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MyDataProfileActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance of this screen. A tile tap sets it false before
     * the camera opens, so the onResume that follows the camera does not refetch the profile. A
     * cancelled capture, a capture error, a finished or failed upload, or a camera that cannot be
     * opened sets it true again.
     */
    static Boolean reloadProfile = true;
    /**
     * Starts true to match the checkbox icon's initial state; the checkbox layout flips it, and
     * submitProfile refuses to send while it is false.
     */
    Boolean creditChecked = true;
    GridView photoGrid;
    ProfilePhotoAdapter photoAdapter;
    GridView samplePhotoGrid;
    SamplePhotoAdapter samplePhotoAdapter;
    /**
     * Holds three maps in a fixed order with the keys placeholder, imageUrl, title and field;
     * refreshData and submitProfile address the slots by index 0 to 2, so that order must not
     * change.
     */
    ArrayList<HashMap<String, Object>> idCardPhotos;
    ArrayList<HashMap<String, Object>> samplePhotos;
    EditText realNameInput;
    EditText idNoInput;
    ImageView realNameIcon;
    ImageView idNoIcon;
    Button submitButton;
    LinearLayout creditCheckboxLayout;
    TextView creditCheckbox;

    private final Context activityContext = this;
    /**
     * Points at the MediaStore row created just before the camera starts; the camera writes the
     * picture there, and handleCameraResult reads the file path back from it.
     */
    private Uri photoUri;
    private String photoPath;
    /**
     * The grid position of the last tapped tile; compressRunnable and uploadHandler read it later
     * to know which slot the upload belongs to.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All views are built here, so the refreshData call in the following onResume finds them
        // ready.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after every resume, including the return from the camera; reloadProfile decides
        // whether a network fetch actually happens.
        refreshData();
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_data_profile);
        super.setNavTitle(R.string.nav_title_my_data_profile);
        super.setupBackButton();

        // The loading overlay must be attached before any show or hide call made by the fetch,
        // upload or submit.
        loadingHelper.setLayout((RelativeLayout)findViewById(R.id.layout_loading));

        photoGrid = (GridView) findViewById(R.id.gridViewPhotos);
        idCardPhotos = new ArrayList<>();

        // Each row holds a placeholder drawable, an empty starting URL, the tile title, and the
        // server field name; that name is both the upload field and the key read from the
        // profile's photos object.
        Object[][] defaultPhotos = new Object[][]{
                {
                        R.drawable.img_take_photo,
                        "",
                        "手持身份证",
                        "id_card_a"
                },
                {
                        R.drawable.img_take_photo,
                        "",
                        "身份证正面",
                        "id_card_b"
                },
                {
                        R.drawable.img_take_photo,
                        "",
                        "身份证反面",
                        "id_card_c"
                }
        };

        for (int i = 0; i < defaultPhotos.length; i ++) {
            HashMap<String, Object> entity = new HashMap<>();
            entity.put("placeholder", defaultPhotos[i][0]);
            entity.put("imageUrl", defaultPhotos[i][1]);
            entity.put("title", defaultPhotos[i][2]);
            entity.put("field", defaultPhotos[i][3]);
            idCardPhotos.add(entity);
        }

        photoAdapter = new ProfilePhotoAdapter(this);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Cleared before takePhoto so the resume after the camera keeps the local slots;
                // takePhoto sets it back on every path that does not launch the camera.
                reloadProfile = false;
                selectedIndex = position;
                takePhoto();
            }
        });

        samplePhotoGrid = (GridView) findViewById(R.id.gridViewSamplePhotos);
        samplePhotos = new ArrayList<>();

        // Static example images shown beside the upload tiles; each row has a single drawable and
        // nothing is clickable.
        Object[][] defaultSamplePhotos = new Object[][]{
                {R.drawable.img_photo_sample_0},
                {R.drawable.img_photo_sample_1},
                {R.drawable.img_photo_sample_2}
        };

        for (int i = 0; i < defaultSamplePhotos.length; i ++) {
            HashMap<String, Object> entity = new HashMap<>();
            entity.put("image", defaultSamplePhotos[i][0]);
            samplePhotos.add(entity);
        }

        samplePhotoAdapter = new SamplePhotoAdapter(this);
        samplePhotoGrid.setAdapter(samplePhotoAdapter);

        realNameInput = (EditText) findViewById(R.id.input_real_name);
        idNoInput = (EditText) findViewById(R.id.input_id_no);
        realNameIcon = (ImageView) findViewById(R.id.input_real_name_icon);
        idNoIcon = (ImageView) findViewById(R.id.input_id_no_icon);

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });

        creditCheckboxLayout = (LinearLayout) findViewById(R.id.layout_checkbox_credit);
        creditCheckbox = (TextView) findViewById(R.id.checkbox_credit);
        // The icon typeface draws the checkbox as a glyph, so checked and unchecked states are
        // swapped by changing the text resource.
        creditCheckbox.setTypeface(iconTypeface);
        creditCheckboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creditChecked) {
                    creditChecked = false;
                    creditCheckbox.setText(R.string.icon_checkbox_off);
                } else {
                    creditChecked = true;
                    creditCheckbox.setText(R.string.icon_checkbox_on);
                }
            }
        });
    }


    @Override
    protected void refreshData() {
        super.refreshData();
        if (reloadProfile) {
            loadingHelper.show();
            // The loading overlay is shown first, and the request is posted to messageHandler so
            // it starts from the main thread's queue; onDestroy drops it if it has not run yet.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("service", "account.profile");
                    try {
                        HttpUtils.postJson(getApplication(), paramsMap, new JsonDecryptCallback(activityContext) {
                            @Override
                            public void onSuccess(Object obj, Call call, Response response) {
                                super.onSuccess(obj, call, response);
                                loadingHelper.hide();
                                JSONObject result = (JSONObject) obj;
                                String status = result.getString("status");
                                // A missing status gives a generic error toast, "y" fills the
                                // screen, and any other status shows the server's msg.
                                if (status != null) {
                                    if (status.equals("y")) {
                                        final JSONObject data = result.getJSONObject("data");
                                        JSONObject photos = (JSONObject) data.get("photos");
                                        // The three URLs are looked up by the same keys as the
                                        // slots' field values, for example id_card_b goes into
                                        // slot 1.
                                        idCardPhotos.get(0).put("imageUrl", photos.getString("id_card_a"));
                                        idCardPhotos.get(1).put("imageUrl", photos.getString("id_card_b"));
                                        idCardPhotos.get(2).put("imageUrl", photos.getString("id_card_c"));
                                        realNameInput.setText(data.getString("real_name"));
                                        idNoInput.setText(data.getString("id_number"));
                                        photoAdapter.notifyDataSetChanged();

                                        // A verify value of 1 makes both fields read-only and
                                        // hides their edit icons; no path on this screen enables
                                        // them again.
                                        if (data.getInteger("verify") == 1) {
                                            realNameInput.setEnabled(false);
                                            realNameInput.setFocusable(false);
                                            idNoInput.setEnabled(false);
                                            idNoInput.setFocusable(false);
                                            realNameIcon.setVisibility(View.INVISIBLE);
                                            idNoIcon.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        showMessage(MSG_SHOW_TOAST, result.getString("msg"));
                                    }
                                } else {
                                    showMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Covers only exceptions thrown while starting the request; responses
                        // arrive in the callback above.
                        loadingHelper.hide();
                        showErrorView(e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Reads idCardPhotos directly, so changing a map and calling notifyDataSetChanged is enough to
     * redraw a tile; getItem and getItemId are unused, and the click listener works with positions
     * only.
     */
    public class ProfilePhotoAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ProfilePhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return idCardPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder holder;

            // The holder is stored as the view's tag so a recycled cell skips the findViewById
            // lookups.
            if (convertView == null) {
                holder = new PhotoViewHolder();
                convertView = inflater.inflate(R.layout.gridview_profile_photos, null);
                holder.uploadButton = (ImageButton) convertView.findViewById(R.id.upload_button);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }
            // The placeholder is set on every bind so a recycled cell does not keep another slot's
            // photo; Glide replaces it when a URL exists, with corner radius 10 and margin 10.
            holder.uploadButton.setImageResource((int )idCardPhotos.get(position).get("placeholder"));
            holder.titleView.setText((String )idCardPhotos.get(position).get("title"));
            String imageUrl = (String) idCardPhotos.get(position).get("imageUrl");
            // An empty or missing imageUrl means the slot is not uploaded yet, and the placeholder
            // stays.
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(activityContext)
                        .load(imageUrl)
                        .bitmapTransform(new Transformation[]{new RoundedCornersTransformation(activityContext, 10, 10)})
                        .into(holder.uploadButton);
            }

            return convertView;
        }
    }

    /**
     * Shared by both adapters because both inflate the same cell layout.
     */
    public final class PhotoViewHolder {
        public ImageButton uploadButton;
        public TextView titleView;
    }

    public class SamplePhotoAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SamplePhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return samplePhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder holder;

            if (convertView == null) {
                holder = new PhotoViewHolder();
                convertView = inflater.inflate(R.layout.gridview_profile_photos, null);
                holder.uploadButton = (ImageButton) convertView.findViewById(R.id.upload_button);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }
            holder.uploadButton.setImageResource((int) samplePhotos.get(position).get("image"));
            // Sample maps carry no title, so the title view is hidden rather than left empty.
            holder.titleView.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Sends the text through messageHandler so toasts and dialogs are shown on the main thread
     * even from network callbacks; once onDestroy has nulled the handler, messages are silently
     * dropped.
     */
    private void showMessage(int what, String message) {
        if (messageHandler != null) {
            messageHandler.obtainMessage(what, message).sendToTarget();
        }
    }

    /**
     * Checks the camera permission first and storage second, requesting only the first missing one
     * with request code 1; that tap then ends with a toast and the camera is not opened, so the
     * user has to tap again.
     */
    private void takePhoto() {
        Boolean hasPermission = true;
        String messageText = "";
        if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            ActivityCompat.requestPermissions((Activity) activityContext, new String[]{Manifest.permission.CAMERA}, 1);
            messageText = "请在应用管理中打开“相机”访问权限！";
        } else if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            ActivityCompat.requestPermissions((Activity) activityContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            messageText = "请在应用管理中打开“内存卡”访问权限！";
        }

        if (hasPermission) {
            // External storage must be mounted because the empty image row is inserted into the
            // external images collection.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                ContentValues values = new ContentValues();
                // An empty ContentValues creates a blank image row; passing its Uri as
                // EXTRA_OUTPUT makes the camera write the full-size picture there, so the result
                // intent's data is not needed.
                photoUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, AppConfig.REQUEST_CODE_TAKE_PHOTO);
            } else {
                showMessage(MSG_SHOW_TOAST, "很抱歉，貌似您的内存卡满了或者不存在, 不能拍照了！");
                reloadProfile = true;
            }
        } else {
            showMessage(MSG_SHOW_TOAST, messageText);
            reloadProfile = true;
        }
    }

    /**
     * The intent argument is not read; the picture is located only through photoUri.
     */
    private void handleCameraResult(Intent data) {
        if (photoUri == null) {
            showMessage(MSG_SHOW_TOAST, "拍照出错， 请重试！");
            reloadProfile = true;
        } else {
            String[] proj = {MediaStore.Images.Media.DATA};

            // The DATA column gives the picture's path on disk, which the compression step needs
            // as a plain file path.
            Cursor cursor = getContentResolver().query(photoUri, proj, null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndexOrThrow(proj[0]);
                cursor.moveToFirst();
                photoPath = cursor.getString(index);
                cursor.close();
            }
            // Only paths ending in .png, .PNG, .jpg or .JPG go on to upload; any other ending,
            // such as .jpeg, ends the flow here with no upload and no message.
            if (photoPath != null && (photoPath.endsWith(".png") || photoPath.endsWith(".PNG")
                    || photoPath.endsWith(".jpg") || photoPath.endsWith(".JPG"))) {
                loadingHelper.show();
                // Decoding and compressing a camera image is slow, so it runs on a new thread
                // while the loading overlay covers the screen.
                new Thread(compressRunnable).start();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any non-OK result, such as a cancelled capture, restores reloadProfile so the next
        // resume fetches the profile again.
        if (resultCode == RESULT_OK) {
            if (requestCode == AppConfig.REQUEST_CODE_TAKE_PHOTO) {
                handleCameraResult(intent);
            }
        } else {
            reloadProfile = true;
        }
    }

    /**
     * Writes a compressed copy to a fixed compressPic.jpg at the storage root, overwriting the
     * previous one. If that file does not exist afterwards, the original photo is uploaded
     * instead. The response is passed to uploadHandler as message 1, and a thrown exception as
     * message 0 carrying its text.
     */
    Runnable compressRunnable = new Runnable() {
        @Override
        public void run() {
            String destPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "compressPic.jpg";
            String compressPath = BitmapUtils.saveCompressedBitmap(photoPath, destPath, AppConfig.PHOTO_COMPRESS_SIZE);
            File compressFile = new File(compressPath);
            File file;
            if (compressFile.exists()) {
                file = compressFile;
            } else {
                file = new File(photoPath);
            }
            try {
                // The slot's field value, such as id_card_a, names the upload so the server stores
                // the file for that slot.
                HttpUtils.uploadFile(getApplication(), (String) idCardPhotos.get(selectedIndex).get("field"), file, new JsonDecryptCallback(activityContext) {
                    @Override
                    public void onSuccess(Object obj, Call call, Response response) {
                        super.onSuccess(obj, call, response);
                        uploadHandler.obtainMessage(1, obj).sendToTarget();
                    }
                });
            } catch (Exception e) {
                uploadHandler.obtainMessage(0, e.getMessage()).sendToTarget();
            }
        }
    };

    /**
     * Built with the no-argument Handler while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views and the adapter; what 0 means the upload failed
     * to start and what 1 carries the parsed response.
     */
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingHelper.hide();
            switch (msg.what) {
                case 0:
                    reloadProfile = true;
                    showMessage(MSG_SHOW_TOAST, "图片上传失败，请重试！");
                    break;

                case 1:
                    JSONObject result = (JSONObject) msg.obj;
                    reloadProfile = true;
                    if (result != null) {
                        // On success, data holds the stored image's URL, which becomes the slot's
                        // imageUrl so the tile shows it and submitProfile counts the slot as
                        // filled.
                        if (result.getString("status").equals("y")) {
                            showMessage(MSG_SHOW_LONG_TOAST, "上传成功");
                            idCardPhotos.get(selectedIndex).put("imageUrl", result.getString("data"));
                            photoAdapter.notifyDataSetChanged();
                        } else {
                            showMessage(MSG_SHOW_TOAST, result.getString("msg"));
                        }
                    } else {
                        showMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Checks run in a fixed order and only the first failure is shown; for example, with the box
     * ticked, a name entered and an empty ID number, the ID prompt appears even if photos are
     * missing too. Photos are not sent here, since each was uploaded separately; only the presence
     * of their URLs is checked.
     */
    private void submitProfile() {
        final String realName = realNameInput.getText().toString();
        final String idNo = idNoInput.getText().toString();

        if (!creditChecked) {
            // The checkbox prompt comes from the string resource rather than a literal.
            showMessage(MSG_SHOW_TOAST, getString(R.string.checkbox_credit));
        } else if (realName.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您的真实姓名！");
        } else if (idNo.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您的身份证号码！");
        } else if (TextUtils.isEmpty((String) idCardPhotos.get(0).get("imageUrl"))) {
            showMessage(MSG_SHOW_TOAST, "请上传手持身份证照片！");
        } else if (TextUtils.isEmpty((String) idCardPhotos.get(1).get("imageUrl"))) {
            showMessage(MSG_SHOW_TOAST, "请上传身份证正面照片！");
        } else if (TextUtils.isEmpty((String) idCardPhotos.get(2).get("imageUrl"))) {
            showMessage(MSG_SHOW_TOAST, "请上传身份证反面照片！");
        } else {
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("service", "account.profileUpdate");
            paramsMap.put("real_name", realName);
            paramsMap.put("id_number", idNo);

            loadingHelper.show();

            try {
                HttpUtils.postJson(getApplication(), paramsMap, new JsonDecryptCallback(activityContext) {
                    @Override
                    public void onSuccess(Object obj, Call call, Response response) {
                        super.onSuccess(obj, call, response);
                        loadingHelper.hide();
                        JSONObject result = (JSONObject) obj;
                        // A "y" status closes the screen; any other status shows the server's msg
                        // in a warning dialog.
                        if (result.getString("status").equals("y")) {
                            finish();
                        } else {
                            showMessage(MSG_SHOW_ALERT, result.getString("msg"));
                        }
                    }
                });
            } catch (Exception e) {
                loadingHelper.hide();
                showErrorView(e.getMessage());
            }
        }
    }

    /**
     * Dispatches toast, image toast and alert messages on the main thread; the alert is skipped
     * while the activity is finishing because a dialog needs a live window.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String message = (String) msg.obj;
                    messageHelper.showToast(message);
                    break;

                case MSG_SHOW_LONG_TOAST:
                    String successMessage = (String) msg.obj;
                    messageHelper.showImageToast(successMessage);
                    break;

                case MSG_SHOW_ALERT:
                    String messageForLevel = (String) msg.obj;
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(activityContext, messageForLevel);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clears queued messages and any posted profile fetch before teardown, hides the overlay,
        // and then nulls the handler so that callbacks arriving later fall through the null check
        // in showMessage.
        messageHandler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        messageHandler = null;
    }
}
