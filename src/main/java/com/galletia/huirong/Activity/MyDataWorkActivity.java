/*
 * Edits the user's work details (company name, province and city, address, phone and duties) and
 * three document photos. Current values come from "account.profile", and the text fields are
 * submitted through "account.updateWork". Tapping a photo slot records its index, checks camera
 * and storage permissions, and starts the camera with an output Uri newly inserted into
 * MediaStore. onActivityResult turns that Uri into a file path, and a background thread compresses
 * and uploads the file under the slot's field name. The result goes to uploadHandler, which stores
 * the returned URL in the slot and redraws the grid. The static reloadProfile flag makes
 * refreshData do nothing while a capture is under way. Submitting requires all three slots to hold
 * a URL, but it sends only the text and ids.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.BitmapUtils;
import com.galletia.huirong.Utils.CityPickerBuilder;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.Utils.JsonCallback;
import com.galletia.huirong.Utils.JsonDecryptCallback;
import com.galletia.huirong.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MyDataWorkActivity extends BaseActivity {

    // Cleared while a photo is being taken, set again once the capture or upload is done or when
    // no photo can be taken
    static Boolean reloadProfile = true;
    /**
     * Set to a new MediaStore row in takePhoto and read back in handleCaptureResult to find the
     * captured file.
     */
    private Uri photoUri;
    /**
     * Written on the main thread in handleCaptureResult and read by uploadRunnable on its worker
     * thread.
     */
    private String picturePath;
    /**
     * Set on each tap. uploadRunnable reads it to pick the field name, and uploadHandler reads it
     * again to store the returned URL, so both use the slot tapped last.
     */
    private int selectedPhotoIndex;
    /**
     * One map per slot, with keys placeholder, imageUrl, title and field; the adapter and the
     * profile and upload code all index it by slot position.
     */
    ArrayList<HashMap<String, Object>> photoItems;
    ArrayList<HashMap<String, Object>> photoEntries;
    GridView photoGrid;
    PhotoGridAdapter photoAdapter;
    OptionsPickerView cityPicker;
    /**
     * Zero means no province or city has been chosen, and submitWork rejects any value below 1.
     */
    int provinceId = 0;
    int cityId = 0;

    TextView companyNameInput;
    Button citySelectorButton;
    TextView cityInput;
    TextView companyAddrInput;
    TextView companyTelInput;
    TextView dutiesInput;
    Button submitButton;

    /**
     * Lets the anonymous callbacks and handlers pass the activity as a Context.
     */
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // initView must run first, because the profile callback fills photoItems and the inputs
        // that initView creates.
        refreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_my_data_work);
        super.setNavTitle(R.string.nav_title_my_data_work);
        super.setupBackButton();
        loadingHelper.setLayout((RelativeLayout) findViewById(R.id.layout_loading));

        photoGrid = (GridView)findViewById(R.id.gridViewPhotos);
        // Built before setAdapter, so the grid has all three slots when it first asks getCount.
        photoItems = new ArrayList<>();
        // Row order fixes the slot index, because refreshData and submitWork read slots 0,
        // 1 and 2 by position. The fourth column is the upload field name, and an empty imageUrl
        // means the slot has no photo yet.
        Object[][] defaultPhotoslist = {
                {R.drawable.img_take_photo, "", "劳动合同", "student_card_a"},
                {R.drawable.img_take_photo, "", "工作牌", "student_card_b"},
                {R.drawable.img_take_photo, "", "收入证明", "student_card_c"}
        };
        // Copies each row's four columns into a map under fixed keys; for example, row 1 becomes
        // title "工作牌" with field "student_card_b".
        for(int i = 0; i < defaultPhotoslist.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("placeholder", defaultPhotoslist[i][0]);
            map.put("imageUrl", defaultPhotoslist[i][1]);
            map.put("title", defaultPhotoslist[i][2]);
            map.put("field", defaultPhotoslist[i][3]);
            photoItems.add(map);
        }
        // The adapter reads photoItems of this activity directly, so changes to the maps only
        // appear after notifyDataSetChanged.
        photoAdapter = new PhotoGridAdapter(this);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clearing reloadProfile stops a profile reload from overwriting photoItems while
                // the camera is open. It is set again on cancel, on capture error, on an upload
                // response or failure, or when the camera cannot be opened.
                reloadProfile = false;
                // The grid position is also the index into photoItems, because the adapter's count
                // is that list's size.
                selectedPhotoIndex = position;
                takePhoto();
            }
        });

        companyNameInput = (TextView) findViewById(R.id.input_work_company);
        citySelectorButton = (Button) findViewById(R.id.btn_city_selector);
        cityInput = (TextView) findViewById(R.id.input_work_city);
        companyAddrInput = (TextView) findViewById(R.id.input_company_addr);
        companyTelInput = (TextView) findViewById(R.id.input_company_tel);
        dutiesInput = (TextView) findViewById(R.id.input_duties);

        // The callback stores the province id, city id and name it receives into provinceId,
        // cityId and cityInput, which submitWork later checks.
        cityPicker = new CityPickerBuilder().build(this, new JsonCallback() {
            @Override
            public void onError(int provinceId, int cityId, String cityName) {
                super.onError(provinceId, cityId, cityName);
                MyDataWorkActivity.this.provinceId = provinceId;
                MyDataWorkActivity.this.cityId = cityId;
                cityInput.setText(cityName);
            }
        });

        citySelectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cityPicker.show();
            }
        });

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitWork();
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // While reloadProfile is false a capture is under way, and skipping the reload keeps it
        // from replacing photoItems and the inputs.
        if(reloadProfile) {
            loadingHelper.show();
            // Posted to messageHandler so that it runs on the main looper after onCreate returns.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("service", "account.profile");
                    try {
                        HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                            @Override
                            public void onSuccess(Object object, Call call, Response raw) {
                                super.onSuccess(object, call, raw);
                                loadingHelper.hide();
                                final JSONObject resultObject = (JSONObject) object;
                                final String status = resultObject.getString("status");
                                if (status != null) {
                                    if (status.equals("y")) {
                                        final JSONObject dataObject = resultObject.getJSONObject("data");
                                        // The keys in "photos" match the slot field names, and
                                        // slots 0, 1 and 2 are filled by position.
                                        final JSONObject photosObject = dataObject.getJSONObject("photos");
                                        photoItems.get(0).put("imageUrl", photosObject.getString("student_card_a"));
                                        photoItems.get(1).put("imageUrl", photosObject.getString("student_card_b"));
                                        photoItems.get(2).put("imageUrl", photosObject.getString("student_card_c"));
                                        // Redrawing the grid makes getView load each new URL with
                                        // Glide.
                                        photoAdapter.notifyDataSetChanged();
                                        companyNameInput.setText(dataObject.getString("company_name"));
                                        companyAddrInput.setText(dataObject.getString("company_addr"));
                                        companyTelInput.setText(dataObject.getString("company_tel"));
                                        dutiesInput.setText(dataObject.getString("duties"));
                                        // If either id is missing, getInteger returns null and
                                        // unboxing it into an int throws. The catch then resets
                                        // both ids to 0 and clears the city text, so submitWork
                                        // will ask for a city.
                                        try {
                                            provinceId = dataObject.getInteger("province_id");
                                            cityId = dataObject.getInteger("city_id");
                                            // For example, province_name "Zhejiang" and city_name
                                            // "Hangzhou" display as "Zhejiang - Hangzhou".
                                            cityInput.setText(dataObject.getString("province_name") + " - " + dataObject.getString("city_name"));
                                        } catch (Exception e) {
                                            provinceId = 0;
                                            cityId = 0;
                                            cityInput.setText("");
                                        }
                                    } else {
                                        showMessage(MSG_SHOW_TOAST, resultObject.getString("msg"));
                                    }
                                } else {
                                    showMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                                }
                            }
                        });
                    } catch (Exception e) {
                        loadingHelper.hide();
                        showErrorView(e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Camera permission is checked before storage permission, and at most one permission is
     * requested per call. If one is missing, the capture is not started now, a toast asks for it,
     * and the user must tap the slot again after granting it.
     */
    private void takePhoto() {
        Boolean permissionsGranted = true;
        String permissionMessage = "";

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.CAMERA}, 1);
            permissionMessage = "请在应用管理中打开“相机”访问权限！";

        } else if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            permissionMessage = "请在应用管理中打开“内存卡”访问权限！";
        }

        if(permissionsGranted) {
            //调用系统相机
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                //指定调用相机拍照后照片的储存路径
                ContentValues values = new ContentValues();
                // Inserting empty ContentValues creates a new image row and returns its Uri, and
                // the camera writes the photo there through EXTRA_OUTPUT. If this returns null,
                // handleCaptureResult reports a capture error.
                photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // The result arrives in onActivityResult under REQUEST_CODE_TAKE_PHOTO.
                startActivityForResult(intent, AppConfig.REQUEST_CODE_TAKE_PHOTO);
            } else {
                showMessage(MSG_SHOW_TOAST, "很抱歉，貌似您的内存卡满了或者不存在, 不能拍照了！");
                // No capture will follow, so reloads are allowed again.
                reloadProfile = true;
            }
        } else {
            showMessage(MSG_SHOW_TOAST, permissionMessage);
            // No capture will follow, so reloads are allowed again.
            reloadProfile = true;
        }
    }

    /**
     * The photo is found through photoUri rather than the Intent, because with EXTRA_OUTPUT the
     * image is written to that Uri.
     */
    private void handleCaptureResult(Intent data) {
        if(photoUri == null) {
            showMessage(MSG_SHOW_TOAST, "拍照出错， 请重试！");
            reloadProfile = true;
        } else {
            //android获取拍照后图片的真实路径
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
            if (cursor != null) {
                // Throws IllegalArgumentException if the provider returns no DATA column.
                int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                cursor.moveToFirst();
                picturePath = cursor.getString(column_index); // 图片在的SD卡中的路径
                cursor.close();
            }
            // Only .png, .PNG, .jpg and .JPG paths are uploaded; for example, "IMG_1.jpg" passes,
            // while "IMG_1.jpeg" starts no upload.
            if (picturePath != null && (picturePath.endsWith(".png") || picturePath.endsWith(".PNG") || picturePath.endsWith(".jpg") || picturePath.endsWith(".JPG"))) {
                loadingHelper.show();
                // Compressing and uploading run on a worker thread, and the result reaches the
                // main thread through uploadHandler.
                new Thread(uploadRunnable).start();
            }
        }
    }

    Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            // The compressed copy always goes to compressPic.jpg in the external storage root, so
            // each upload overwrites the previous copy.
            final String uploadFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "compressPic.jpg";
            String uploadTargetFile = BitmapUtils.saveCompressedBitmap(picturePath, uploadFilePath, AppConfig.PHOTO_COMPRESS_SIZE);
            File uploadFile = new File(uploadTargetFile);
            // If no compressed file exists at the returned path, the original photo is uploaded
            // instead.
            if (!uploadFile.exists()) {
                uploadFile = new File(picturePath);
            }
            try {
                // The slot's field name becomes the upload field; for example, slot 2 uploads as
                // "student_card_c".
                HttpUtils.uploadFile(getApplication(), (String)photoItems.get(selectedPhotoIndex).get("field"), uploadFile, new JsonDecryptCallback(context) {
                    @Override
                    public void onSuccess(Object object, Call call, Response raw) {
                        super.onSuccess(object, call, raw);
                        // what 1 carries the parsed reply and what 0 carries an exception message;
                        // uploadHandler switches on these two codes.
                        uploadHandler.obtainMessage(1, object).sendToTarget();
                    }
                });
            }catch(Exception e){
                uploadHandler.obtainMessage(0, e.getMessage()).sendToTarget();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //处理返回的data,获取选择的图片的路径
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == AppConfig.REQUEST_CODE_TAKE_PHOTO) {
                handleCaptureResult(data);
            }
        } else {
            reloadProfile = true;
        }
    }

    /** 所在公司 */
    private void submitWork() {
        // Checked in order: company, city, address, duties, then each photo slot. The first
        // failing check shows its toast and stops. company_tel is not checked and may be sent
        // empty.
        final String companyName = companyNameInput.getText().toString();
        final String companyAddr = companyAddrInput.getText().toString();
        final String companyTel = companyTelInput.getText().toString();
        final String duties = dutiesInput.getText().toString();

        if(companyName.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您所在的单位名称！");
        } else if(provinceId < 1 || cityId < 1) {
            showMessage(MSG_SHOW_TOAST, "请选择单位所在省市！");
        } else if(companyAddr.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入单位地址！");
        } else if(duties.equals("")) {
            showMessage(MSG_SHOW_TOAST, "请输入您的职务！");
        } else if(TextUtils.isEmpty((String) photoItems.get(0).get("imageUrl"))) {
            showMessage(MSG_SHOW_TOAST, "请上传劳动合同照片！");
        } else if(TextUtils.isEmpty((String) photoItems.get(1).get("imageUrl"))) {
            showMessage(MSG_SHOW_TOAST, "请上传工作牌照片！");
        } else if(TextUtils.isEmpty((String) photoItems.get(2).get("imageUrl"))) {
            showMessage(MSG_SHOW_TOAST, "请上传收入证明照片！");
        } else {
            // No photos are sent here, because each one was already uploaded from its slot.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("service", "account.updateWork");
            params.put("company_name", companyName);
            params.put("company_addr", companyAddr);
            params.put("company_tel", companyTel);
            params.put("duties", duties);
            params.put("province_id", provinceId);
            params.put("city_id", cityId);

            loadingHelper.show();
            try {
                HttpUtils.postJson(getApplication(), params, new JsonDecryptCallback(context) {
                    @Override
                    public void onSuccess(Object object, Call call, Response raw) {
                        super.onSuccess(object, call, raw);
                        loadingHelper.hide();
                        final JSONObject resultObject = (JSONObject) object;
                        final String status = resultObject.getString("status");
                        if(status != null) {
                            if (status.equals("y")) {
                                // On success the screen closes.
                                finish();
                            } else {
                                showMessage(MSG_SHOW_TOAST, resultObject.getString("msg"));
                            }
                        } else {
                            showMessage(MSG_SHOW_TOAST, "数据错误，请稍后重试！");
                        }
                    }
                });
            } catch(Exception e) {
                // A failure to start the submit replaces the screen with an error view rather than
                // a toast.
                loadingHelper.hide();
                showErrorView(e.getMessage());
            }
        }
    }

    /**
     * The null check skips the call once onDestroy has cleared messageHandler.
     */
    private void showMessage(int what, String text) {
        if(messageHandler != null) {
            messageHandler.obtainMessage(what, text).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops messageHandler's pending toasts and any deferred profile request before the
        // activity is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        loadingHelper.hide();
        super.onDestroy();
        messageHandler = null;
    }

    /**
     * getItem and getItemId return fixed values, because the click listener and getView work only
     * from the position.
     */
    public class PhotoGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public PhotoGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return MyDataWorkActivity.this.photoItems.size(); }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder holder;
            // A new cell is inflated only when no recycled view is offered, and the holder saves
            // repeated findViewById calls.
            if (convertView == null){
                holder = new PhotoViewHolder();
                convertView = this.inflater.inflate(R.layout.gridview_profile_photos, null);
                holder.uploadButton = (ImageButton) convertView.findViewById(R.id.upload_button);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder)convertView.getTag();
            }

            // The placeholder is set on every bind, so a recycled cell shows no earlier slot's
            // image when this slot has no URL.
            holder.uploadButton.setImageResource((Integer) MyDataWorkActivity.this.photoItems.get(position).get("placeholder"));
            holder.titleView.setText((String)MyDataWorkActivity.this.photoItems.get(position).get("title"));

            String imageUrl = (String) MyDataWorkActivity.this.photoItems.get(position).get("imageUrl");
            if(imageUrl != null && !imageUrl.equals("")) {
                // Glide replaces the placeholder with the image, rounded with corner radius 10 and
                // margin 10.
                Glide.with(context)
                    .load(imageUrl)
                    .bitmapTransform(new Transformation[]{new RoundedCornersTransformation(context, 10, 10)})
                    .into(holder.uploadButton);
            }
            return convertView;
        }
    }

    public final class PhotoViewHolder {
        public ImageButton uploadButton;
        public TextView titleView;
    }

    /**
     * Created on the main thread, so upload results are handled on the main looper, and the
     * loading view is hidden for both result codes.
     */
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingHelper.hide();
            switch (msg.what) {
                case 1:
                    final JSONObject resultObject = (JSONObject) msg.obj;
                    // Reloads are allowed again once any upload reply arrives.
                    reloadProfile = true; //图片上传后要刷新
                    if(resultObject != null) {
                        final String status = resultObject.getString("status");
                        if (status.equals("y")) {
                            showMessage(MSG_SHOW_LONG_TOAST, "上传成功");
                            // The reply's "data" holds the uploaded image's URL, which is stored
                            // in the tapped slot so that submitWork counts the slot as filled.
                            photoItems.get(selectedPhotoIndex).put("imageUrl", resultObject.getString("data"));
                            photoAdapter.notifyDataSetChanged();
                        } else {
                            showMessage(MSG_SHOW_TOAST, resultObject.getString("msg"));
                        }
                    } else {
                        showMessage(MSG_SHOW_TOAST, "数据错误，请重试！");
                    }
                    break;
                case 0:
                    // An exception while starting the upload also allows reloads again and shows a
                    // generic failure toast.
                    reloadProfile = true;
                    showMessage(MSG_SHOW_TOAST, "图片上传失败，请重试！");
                    break;
            }
        }
    };

    /**
     * Shows text from showMessage: a toast, a warning dialog only while the activity is not
     * finishing, or an image toast for MSG_SHOW_LONG_TOAST.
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
                case MSG_SHOW_ALERT:
                    String error = (String) msg.obj;
                    if (!isFinishing()) {
                        messageHelper.showWarningDialog(context, error);
                    }
                    break;
                case MSG_SHOW_LONG_TOAST:
                    String tip = (String) msg.obj;
                    messageHelper.showImageToast(tip);
                    break;
            }
        }
    };

}
