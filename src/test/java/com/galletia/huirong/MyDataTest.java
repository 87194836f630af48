/*
 * Drives the identity, work, contacts and social-id screens and the data grid against the test
 * server from ScreenTest. Each test seeds the logged-in user's profile, photos or data status,
 * opens a screen, then taps or types. A refusal is read from the latest toast or dialog, and
 * success from the screen finishing and the user's data status. Photo capture runs end to end: the
 * Media provider gives the app a file URI, takePhoto writes a JPEG there and returns RESULT_OK,
 * and assertUploaded checks what the server received.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.galletia.huirong.Activity.BorrowCreditDataActivity;
import com.galletia.huirong.Activity.MyDataContactActivity;
import com.galletia.huirong.Activity.MyDataProfileActivity;
import com.galletia.huirong.Activity.MyDataSocialActivity;
import com.galletia.huirong.Activity.MyDataWorkActivity;

import apiserver.ApiServer;
import apiserver.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class MyDataTest extends ScreenTest {

    /**
     * Written in fastjson's lenient form, with single quotes and unquoted keys. It is merged into
     * the profile so the work screen opens filled in, showing the two names as 北京市 - 北京市.
     */
    private static final String SAVED_WORK = "{company_name:'惠融科技',company_addr:'人民路1号',duties:'工程师',"
            + "province_id:1,city_id:101,province_name:'北京市',city_name:'北京市'}";
    private User user;

    @Before
    public void signIn() {
        user = newUser("pass123");
        login(user);
        // The capture URI must come from Media.insert, because takePhoto looks its file up in
        // Media.files; that file lives on the mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Saved data loads; a cell asks for the permissions; the photo taken goes up and shows; submit saves. */
    @Test
    public void identityPhotoIsUploadedAndProfileSaved() throws Exception {
        user.realName = "张三";
        user.idNumber = "11010119900307123X";
        // Fields a and b are already on the server, so cell 2 (field id_card_c) is the one left to
        // fill.
        photos().put("id_card_a", ApiServer.base() + "/files/a.jpg");
        photos().put("id_card_b", ApiServer.base() + "/files/b.jpg");
        MyDataProfileActivity screen = open(MyDataProfileActivity.class);
        assertEquals("张三", text(screen, R.id.input_real_name));
        assertEquals("11010119900307123X", text(screen, R.id.input_id_no));

        GridView cells = screen.findViewById(R.id.gridViewPhotos);
        // Permissions are asked one at a time: the first tap asks for the camera, the next tap
        // asks for storage once the camera is granted, and only the third tap starts the capture.
        tapCell(cells, 2);
        assertEquals("请在应用管理中打开“相机”访问权限！", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapCell(cells, 2);
        assertEquals("请在应用管理中打开“内存卡”访问权限！", ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapCell(cells, 2);
        takePhoto(screen);

        assertUploaded(cells, 2, "id_card_c");

        click(screen, R.id.btn_submit);
        assertTrue(screen.isFinishing());
        assertEquals(1, user.dataStatus.getIntValue("basicinfo"));

        // Once the data is saved, a reopened screen locks the name and ID fields.
        MyDataProfileActivity again = open(MyDataProfileActivity.class);
        assertFalse(again.findViewById(R.id.input_real_name).isEnabled());
        assertFalse(again.findViewById(R.id.input_id_no).isEnabled());
    }

    /** Identity submit refuses a missing consent, name, ID or photo; the server's "n" shows in a dialog. */
    @Test
    public void identitySubmitRefusesWhatIsMissing() {
        MyDataProfileActivity screen = open(MyDataProfileActivity.class);
        // The first click leaves the consent unticked, so submit shows the consent text; the
        // second click ticks it again, and the name becomes the first refusal.
        click(screen, R.id.layout_checkbox_credit);
        assertEquals(screen.getString(R.string.checkbox_credit), submit(screen));
        click(screen, R.id.layout_checkbox_credit);
        assertEquals("请输入您的真实姓名！", submit(screen));
        type(screen, R.id.input_real_name, "张三");
        assertEquals("请输入您的身份证号码！", submit(screen));
        // The ID 123 is not refused yet: the photo checks come first, and its format refusal only
        // shows in the last round below, as a dialog.
        type(screen, R.id.input_id_no, "123");
        assertEquals("请上传手持身份证照片！", submit(screen));

        String[] refusals = {"请上传身份证正面照片！", "请上传身份证反面照片！", "身份证号码格式不正确！"};
        // Each round adds one more photo and reopens the screen so it loads them. With a, the
        // refusal is refusals[0]; with a and b, refusals[1]; with all three, the bad ID reaches
        // the format refusal.
        for (int i = 0; i < 3; i++) {
            photos().put("id_card_" + (char) ('a' + i), ApiServer.base() + "/files/x.jpg");
            screen = open(MyDataProfileActivity.class);
            type(screen, R.id.input_real_name, "张三");
            type(screen, R.id.input_id_no, "123");
            String toast = submit(screen);
            assertEquals(refusals[i], i < 2 ? toast : dialogText());
        }
        assertFalse(screen.isFinishing());
    }

    /** Saved fields load; the picker sets province and city; a photo goes up; submit saves. */
    @Test
    public void workCityPickedPhotoUploadedAndSaved() throws Exception {
        user.profile.putAll(JSONObject.parseObject(SAVED_WORK));
        photos().put("student_card_a", ApiServer.base() + "/files/a.jpg");
        photos().put("student_card_b", ApiServer.base() + "/files/b.jpg");
        MyDataWorkActivity screen = open(MyDataWorkActivity.class);
        // The camera is still refused, so the tap only toasts. Both permissions are then granted
        // together, so the later tap goes straight to capture.
        tapCell(screen.findViewById(R.id.gridViewPhotos), 0);
        assertEquals("请在应用管理中打开“相机”访问权限！", ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("惠融科技", text(screen, R.id.input_work_company));
        assertEquals("北京市 - 北京市", text(screen, R.id.input_work_city));

        // Third province, second city. After a pick the field shows only the city; the saved names
        // are checked after submit.
        pickCity(screen, 2, 1);
        assertEquals("深圳市", text(screen, R.id.input_work_city));

        GridView cells = screen.findViewById(R.id.gridViewPhotos);
        tapCell(cells, 2);
        takePhoto(screen);
        assertUploaded(cells, 2, "student_card_c");

        type(screen, R.id.input_duties, "经理");
        click(screen, R.id.btn_submit);
        assertTrue(screen.isFinishing());
        assertEquals("广东省", user.profile.getString("province_name"));
        assertEquals("深圳市", user.profile.getString("city_name"));
        assertEquals(1, user.dataStatus.getIntValue("work"));
    }

    /** The work submit refuses each missing field and photo in turn; a refused camera leaves later screens loading the saved data. */
    @Test
    public void workSubmitRefusesEachMissingField() {
        MyDataWorkActivity screen = open(MyDataWorkActivity.class);
        // Each submit names the first missing item, and filling it moves the refusal on: company,
        // then province and city, address, duties, then photos.
        assertEquals("请输入您所在的单位名称！", submit(screen));
        type(screen, R.id.input_work_company, "惠融科技");
        assertEquals("请选择单位所在省市！", submit(screen));
        pickCity(screen, 0, 0);
        assertEquals("请输入单位地址！", submit(screen));
        type(screen, R.id.input_company_addr, "人民路1号");
        assertEquals("请输入您的职务！", submit(screen));
        type(screen, R.id.input_duties, "工程师");
        assertEquals("请上传劳动合同照片！", submit(screen));
        // The camera is not granted here, so the tap only toasts and no photo is taken.
        tapCell(screen.findViewById(R.id.gridViewPhotos), 0);
        assertEquals("请在应用管理中打开“相机”访问权限！", ShadowToast.getTextOfLatestToast());

        // The saved data now fills every field, leaving only the photos. Each round adds one photo
        // and reopens the screen: with a, the badge photo is refused; with a and b, the income
        // proof.
        user.profile.putAll(JSONObject.parseObject(SAVED_WORK));
        String[] refusals = {"请上传工作牌照片！", "请上传收入证明照片！"};
        for (int i = 0; i < 2; i++) {
            photos().put("student_card_" + (char) ('a' + i), ApiServer.base() + "/files/x.jpg");
            screen = open(MyDataWorkActivity.class);
            assertEquals(refusals[i], submit(screen));
        }
    }

    /** Filled and submitted from the data grid, which then shows the step done. */
    @Test
    public void contactsSubmittedFromTheDataGrid() {
        // The first two steps are marked done before the grid is built, and the contacts cell at
        // position 2 starts not done.
        user.dataStatus.put("basicinfo", 1);
        user.dataStatus.put("work", 1);
        // Built directly with Robolectric rather than with open, so it is made the top activity by
        // hand.
        ActivityController<BorrowCreditDataActivity> grid = Robolectric.buildActivity(BorrowCreditDataActivity.class).setup();
        setTopActivity(grid.get());
        settle();
        GridView steps = grid.get().findViewById(R.id.gridView);
        assertEquals(View.GONE, stepDone(steps, 2));
        tapCell(steps, 2);
        MyDataContactActivity contact = follow(grid.get(), MyDataContactActivity.class);
        type(contact, R.id.input_contact_relative_name, "张父");
        type(contact, R.id.input_contact_relative_mobile, "13912345678");
        type(contact, R.id.input_contact_friend_name, "李四");
        type(contact, R.id.input_contact_friend_mobile, "15812345678");
        click(contact, R.id.btn_submit);
        assertTrue(contact.isFinishing());
        assertEquals("13912345678", user.profile.getString("relative_mobile"));

        // The new status shows only after a pause, a resume and settle. stepDone builds a fresh
        // cell, so it reads the adapter's current data.
        grid.pause().resume();
        settle();
        assertEquals(View.VISIBLE, stepDone(steps, 2));
    }

    /** Contacts submit refuses each empty or malformed field; the server's "n" is shown. */
    @Test
    public void contactsSubmitRefusesEmptyOrMalformedFields() {
        MyDataContactActivity screen = open(MyDataContactActivity.class);
        // Each row holds the refusal expected now, the field to fill and its value. Some values
        // are bad so that the next refusal is their format: 1391234 and 12345678901 are refused as
        // malformed, and the last friend number equals the relative's.
        Object[][] steps = {
                {"请输入亲属姓名！", R.id.input_contact_relative_name, "张父"},
                {"请输入亲属手机号码！", R.id.input_contact_relative_mobile, "1391234"},
                {"亲属手机号码格式不正确！", R.id.input_contact_relative_mobile, "13912345678"},
                {"请输入朋友姓名！", R.id.input_contact_friend_name, "李四"},
                {"请输入朋友手机号码！", R.id.input_contact_friend_mobile, "12345678901"},
                {"朋友手机号码格式不正确！", R.id.input_contact_friend_mobile, "13912345678"}};
        for (Object[] step : steps) {
            assertEquals(step[0], submit(screen));
            type(screen, (int) step[1], (String) step[2]);
        }
        assertEquals("两位联系人的手机号码不能相同！", submit(screen));
        assertFalse(screen.isFinishing());
        assertEquals(0, user.dataStatus.getIntValue("contact"));
    }

    /** Saved ids load; an empty field is refused; the server's "n" shown, empty without a msg; submit saves and closes. */
    @Test
    public void socialIdsSaved() {
        user.profile.put("wechat_id", "wx_old");
        user.profile.put("qq", "10001");
        user.profile.put("alipay_id", "old@example.com");
        MyDataSocialActivity screen = open(MyDataSocialActivity.class);
        assertEquals("wx_old", text(screen, R.id.input_social_wechat));
        assertEquals("10001", text(screen, R.id.input_social_qq));
        assertEquals("old@example.com", text(screen, R.id.input_social_alipay));

        // Each row holds a field, its refusal when emptied, and the new value. Only one field is
        // empty at a time, and QQ keeps abc so the next submit refuses its format.
        Object[][] steps = {
                {R.id.input_social_wechat, "请输入您的微信号码！", "wx_new"},
                {R.id.input_social_qq, "请输入您的QQ号码！", "abc"},
                {R.id.input_social_alipay, "请输入您的支付宝账号！", "new@example.com"}};
        for (Object[] step : steps) {
            type(screen, (int) step[0], "");
            assertEquals(step[1], submit(screen));
            type(screen, (int) step[0], (String) step[2]);
        }
        assertEquals("QQ号码格式不正确！", submit(screen));
        // The one-time n answer has no message, so the toast is empty and the screen stays open;
        // the next submit goes through to the server as usual.
        serverAnswersOnce("account.updateSNS", "{status:'n'}");
        assertEquals("", submit(screen));
        assertFalse(screen.isFinishing());

        type(screen, R.id.input_social_qq, "123456789");
        click(screen, R.id.btn_submit);
        assertTrue(screen.isFinishing());
        assertEquals("wx_new", user.profile.getString("wechat_id"));
        assertEquals("123456789", user.profile.getString("qq"));
        assertEquals(1, user.dataStatus.getIntValue("social"));
    }

    /**
     * The user's photos object; a field put here makes the next opened screen treat that photo as
     * uploaded.
     */
    private JSONObject photos() {
        return user.profile.getJSONObject("photos");
    }

    /**
     * Returns the latest toast, which is the previous one if the click shows none; dialog refusals
     * are read with dialogText instead.
     */
    private static String submit(Activity screen) {
        click(screen, R.id.btn_submit);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A newly built cell view stands in for the child, and the listener gets the position and row
     * id 0.
     */
    private static void tapCell(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        settle();
    }

    private static int stepDone(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.layout_status_1).getVisibility();
    }

    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /** The city picker: a province in the first list, a city in the second, OK. */
    private static void pickCity(Activity screen, int province, int city) {
        click(screen, R.id.btn_city_selector);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both lists are found by tag in the dialog window. The province is clicked first, then
        // the city, and each index is also passed as the row id.
        ListView provinces = picker.getWindow().getDecorView().findViewWithTag("options1");
        ListView cities = picker.getWindow().getDecorView().findViewWithTag("options2");
        provinces.performItemClick(provinces.getAdapter().getView(province, null, provinces), province, province);
        cities.performItemClick(cities.getAdapter().getView(city, null, cities), city, city);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The camera, the host's part: a real JPEG in the file behind EXTRA_OUTPUT, then RESULT_OK. */
    private static void takePhoto(Activity screen) throws Exception {
        // It must be an image capture started for a result; its EXTRA_OUTPUT URI is the key that
        // Media.insert put into Media.files.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        File file = Media.files.get((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The bitmap is 1600 by 1200 with a colour dot every 8 pixels each way, written at quality
        // 100, so the app gets a full-size, uneven image to compress.
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 1600; x += 8) {
            for (int y = 0; y < 1200; y += 8) photo.setPixel(x, y, Color.rgb(x % 251, y % 241, (x * y) % 239));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // until settles up to 30 times while waiting for the upload's success toast.
        until(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Sent under its field as the app's compressed JPEG (at most 200 KB); the cell shows it (Glide's drawable). */
    private void assertUploaded(GridView cells, int position, String field) throws Exception {
        byte[] uploaded;
        try (InputStream in = new URL(photos().getString(field)).openStream()) {
            uploaded = in.readAllBytes();
        }
        // compressPic.jpg on external storage is the app's compressed file. The bytes at the
        // server's URL must match it exactly and stay within 200 * 1024 = 204800 bytes.
        File compressed = new File(Environment.getExternalStorageDirectory(), "compressPic.jpg");
        assertArrayEquals(Files.readAllBytes(compressed.toPath()), uploaded);
        assertTrue(uploaded.length <= 200 * 1024);
        ImageButton image = cells.getChildAt(position).findViewById(R.id.upload_button);
        // Glide loads on its own schedule, so each round idles the main looper for 100 ms. The
        // assert after this is needed because until gives up quietly.
        until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return image.getDrawable() instanceof GlideBitmapDrawable;
        });
        assertTrue(image.getDrawable() instanceof GlideBitmapDrawable);
    }

    /**
     * Runs at most 30 settle rounds and never fails by itself, so callers assert the outcome.
     */
    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /** The device's media store, as far as the camera needs it: a new row is a file on external storage. */
    public static class Media extends ContentProvider {
        static final Map<Uri, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // files is static, so ids keep counting across tests: the first insert gets id 1 and
            // IMG_1.jpg, the next gets id 2 and IMG_2.jpg.
            Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(row, new File(Environment.getExternalStorageDirectory(), "IMG_" + row.getLastPathSegment() + ".jpg"));
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow needs one value per column, so the projection must name exactly
            // one column; the row holds the file path for uri.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{files.get(uri).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
