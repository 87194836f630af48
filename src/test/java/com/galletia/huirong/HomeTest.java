/*
 * Robolectric tests of the home and QR screens: the quota and the banner, where the borrow button
 * leads before login, after login, and once every data step is done, how long a dismissed update
 * tip stays hidden, and copying and saving the QR image. DeviceGallery shadows
 * MediaStore.Images.Media.insertImage only for the test that needs a successful save. The failure
 * test runs without that shadow and makes the save fail by putting a plain file where the image's
 * folder should go.
 */
package com.galletia.huirong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galletia.huirong.Activity.BorrowCreditDataActivity;
import com.galletia.huirong.Activity.BorrowDetailActivity;
import com.galletia.huirong.Activity.BorrowIndexActivity;
import com.galletia.huirong.Activity.LoginActivity;
import com.galletia.huirong.Activity.QrcodeActivity;
import com.galletia.huirong.Activity.SplashActivity;
import com.galletia.huirong.config.AppConfig;

import apiserver.User;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;

public class HomeTest extends ScreenTest {

    /** Quota and banner; borrow asks for a login, then goes to the data grid or the loan choice; QR opens. */
    @Test
    public void homeShowsQuotaAndLeadsToBorrowing() {
        BorrowIndexActivity home = open(BorrowIndexActivity.class);
        ViewGroup banner = home.findViewById(R.id.roll_view_pager);
        // The banner's adapter holds a single page, which is drawn as an ImageView.
        assertEquals(1, ((android.support.v4.view.ViewPager) banner).getAdapter().getCount());
        assertTrue(banner.getChildAt(0) instanceof ImageView);

        click(home, R.id.btn_borrow);
        // Logged out, borrow starts LoginActivity for a result, with MY_INDEX_TO_LOGIN as the
        // request code.
        ShadowActivity.IntentForResult toLogin = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        assertEquals(AppConfig.MY_INDEX_TO_LOGIN, toLogin.requestCode);

        User user = newUser("secret");
        user.quota = 5600;
        login(user);
        // After the real login above, this delivers the result that the login screen would return,
        // so home carries on with the borrow flow.
        shadowOf(home).receiveResult(toLogin.intent, Activity.RESULT_OK, toLogin.intent);
        settle();
        // With data steps still unfinished, the flow goes to BorrowCreditDataActivity.
        follow(home, BorrowCreditDataActivity.class);

        home = open(BorrowIndexActivity.class);
        assertEquals("5600", text(home, R.id.my_quota_amount));
        // Setting every data step to 1 makes borrow skip the data grid and open
        // BorrowDetailActivity.
        for (String step : user.dataStatus.keySet()) {
            user.dataStatus.put(step, 1);
        }
        click(home, R.id.btn_borrow);
        assertEquals(BorrowDetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        click(home, R.id.btn_show_qrcode);
        follow(home, QrcodeActivity.class);
    }

    /** A home reply without the login flag counts as logged out: borrow asks for a login. */
    @Test
    public void homeReplyWithoutLoginFlagAsksForLogin() {
        // The one-off reply has status y and a quota but no login flag, so the quota still shows
        // while borrow treats the user as logged out.
        serverAnswersOnce("account.bulletin", "{status:'y',data:{quota:'3000'}}");
        BorrowIndexActivity home = open(BorrowIndexActivity.class);
        assertEquals("3000", text(home, R.id.my_quota_amount));
        click(home, R.id.btn_borrow);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The update tip hides when tapped and stays hidden until the next cold start. */
    @Test
    public void updateTipStaysHiddenUntilColdStart() {
        BorrowIndexActivity home = open(BorrowIndexActivity.class);
        View tip = home.findViewById(R.id.layout_version_update_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // performClick returns true only when a click listener ran.
        assertTrue(tip.performClick());
        assertEquals(View.GONE, tip.getVisibility());
        // Reopening home keeps the tip hidden, so the dismissal outlives the activity.
        home = open(BorrowIndexActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.layout_version_update_tip).getVisibility());

        SplashActivity splash = open(SplashActivity.class);
        // Idling the main looper for 3 s lets the splash screen's delayed start of
        // BorrowIndexActivity run; after this cold start the tip shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        home = follow(splash, BorrowIndexActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_version_update_tip).getVisibility());
    }

    /** The QR screen shows the account, copies it, and saves the image once storage may be written. */
    @Test
    @Config(shadows = DeviceGallery.class)
    public void qrScreenCopiesAndSaves() {
        BorrowIndexActivity home = open(BorrowIndexActivity.class);
        click(home, R.id.btn_show_qrcode);
        QrcodeActivity qr = follow(home, QrcodeActivity.class);
        assertEquals(AppConfig.wxmpAccount, text(qr, R.id.wxmp_account));

        click(qr, R.id.btn_copy);
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AppConfig.wxmpAccount, clip.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // The image is saved into a folder named after wxmpAccount under external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), AppConfig.wxmpAccount);
        click(qr, R.id.btn_download);
        // Without the permission, download only requests WRITE_EXTERNAL_STORAGE, and the folder
        // stays absent or empty.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(qr).getLastRequestedPermission().requestedPermissions);
        assertTrue(!dir.exists() || dir.list().length == 0);

        // Once the permission is granted, a second download writes exactly one non-empty .jpg.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(qr, R.id.btn_download);
        File[] saved = dir.listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        click(qr, R.id.btn_layer_close);
        assertTrue(qr.isFinishing());
    }

    /** A QR image that cannot be written is reported as not saved. */
    @Test
    public void qrImageThatCannotBeWrittenIsNotSaved() throws IOException {
        // The permission is granted first, so the save is attempted and fails on the file system
        // rather than on the request.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file stands where the image's folder goes.
        assertTrue(new File(Environment.getExternalStorageDirectory(), AppConfig.wxmpAccount).createNewFile());
        // The screen is opened directly; no copy or permission step is needed to reach the
        // failure.
        QrcodeActivity qr = open(QrcodeActivity.class);
        click(qr, R.id.btn_download);
        assertEquals("保存失败，请重试！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The host's part: a device's gallery takes a copy of the saved picture and names its entry;
     * Robolectric's MediaStore cannot decode the picture.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceGallery {

        /**
         * Throws like a device would when the file is missing; otherwise it returns a fixed
         * content URI string without reading the image.
         */
        @Implementation
        protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description)
                throws FileNotFoundException {
            // isFile is false both for a missing path and for a directory, and both cases throw
            // FileNotFoundException.
            if (!new File(imagePath).isFile()) {
                throw new FileNotFoundException(imagePath);
            }
            return "content://media/external/images/media/1";
        }
    }
}
