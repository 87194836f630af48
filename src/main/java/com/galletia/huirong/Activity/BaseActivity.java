/*
 * Supplies the shared base for the app's screens. onCreate locks portrait orientation and prepares
 * the icon font, the number format and the shared toast and loading helpers that subclasses use.
 * Subclasses call setNavTitle, setupBackButton and selectBottomTab after setContentView, because
 * each one looks up views in the current layout. The bottom tabs switch screens by starting the
 * target and finishing the current one. onKeyDown turns Back on a main tab screen into a two-press
 * exit. showErrorView swaps in an error page whose refresh button reruns the initView and
 * refreshData hooks that subclasses override.
 */
package com.galletia.huirong.Activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.alibaba.fastjson.JSONObject;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.galletia.huirong.R;
import com.galletia.huirong.Utils.LoadingOverlay;
import com.galletia.huirong.Utils.ToastUtils;
import com.galletia.huirong.config.AppConfig;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

  /**
   * Message codes that subclass handlers switch on; BorrowConfirmActivity's handler shows a short
   * toast for 800, a warning dialog for 801 and an image toast for 802.
   */
  public static final int MSG_SHOW_TOAST = 800;
  public static final int MSG_SHOW_ALERT = 801;
  public static final int MSG_SHOW_LONG_TOAST = 802;

  /**
   * These are compared with getTopActivityName(), which strips ".Activity." from the short class
   * name. For example ".Activity.MoreActivity" becomes "MoreActivity". The order matches bottom
   * tab indices 0 to 3.
   */
  protected static String[] mainTabNames = {"BorrowIndexActivity", "RepaymentActivity", "MyIndexActivity", "MoreActivity"};

  protected Typeface iconTypeface;
  protected DecimalFormat decimalFormat;
  protected ToastUtils messageHelper;
  protected LoadingOverlay loadingHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 限制APP为竖屏。
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // 加载字体资源;
    iconTypeface = AppConfig.loadTypeface(getAssets(), "fonts/iconfont.ttf");
    decimalFormat = AppConfig.createDecimalFormat();
    messageHelper = ToastUtils.getInstance();
    // ToastUtils comes from getInstance, so the application context is stored on it rather than
    // this activity's context.
    messageHelper.context = getApplicationContext();
    loadingHelper = LoadingOverlay.getInstance();
  }


  // setup nav title;
  protected void setNavTitle(int textId) {
    // Needs a layout containing nav_title, so call it only after setContentView; before that,
    // findViewById returns null.
    TextView title = (TextView) findViewById(R.id.nav_title);
    title.setText(getString(textId));
  }

  protected void setupBackButton() {
    Button backBtn = (Button) findViewById(R.id.nav_top_back_btn);
    // The button's glyph is drawn with the icon font loaded in onCreate, so this has to run after
    // super.onCreate.
    backBtn.setTypeface(iconTypeface);
    backBtn.setVisibility(View.VISIBLE);

    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }


  /**
   * Checks the radio button for index 0 to 3; any other index checks nothing but still wires the
   * tab listeners.
   */
  protected void selectBottomTab(int tab) {
    RadioButton selectedTab;

    switch (tab) {
      case 0:
        selectedTab = (RadioButton) findViewById(R.id.tab_bottom_0);
        break;
      case 1:
        selectedTab = (RadioButton) findViewById(R.id.tab_bottom_1);
        break;
      case 2:
        selectedTab = (RadioButton) findViewById(R.id.tab_bottom_2);
        break;
      case 3:
        selectedTab = (RadioButton) findViewById(R.id.tab_bottom_3);
        break;
      default:
        selectedTab = null;
        break;
    }

    if (selectedTab != null) {
      selectedTab.setChecked(true);
    }

    // Listeners are rebound on each call, so a layout swapped in by setContentView gets working
    // tabs as long as this runs again.
    bindBottomTabs();
  }

  private void bindBottomTabs() {

    RadioButton tab0 = (RadioButton) findViewById(R.id.tab_bottom_0);
    RadioButton tab1 = (RadioButton) findViewById(R.id.tab_bottom_1);
    RadioButton tab2 = (RadioButton) findViewById(R.id.tab_bottom_2);
    RadioButton tab3 = (RadioButton) findViewById(R.id.tab_bottom_3);

    // Does nothing when the target is already on top; otherwise it starts the target, turns off
    // the transition with overridePendingTransition(0, 0) and finishes this screen so tab screens
    // do not pile up on the back stack.
    tab0.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isTopActivity(getApplicationContext(), BorrowIndexActivity.class.getName())) {
          navigateTo(BorrowIndexActivity.class);
          overridePendingTransition(0, 0);
          finish();
        }
      }
    });

    tab1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isTopActivity(getApplicationContext(), RepaymentActivity.class.getName())) {
          navigateTo(RepaymentActivity.class);
          overridePendingTransition(0, 0);
          finish();
        }
      }
    });

    tab2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isTopActivity(getApplicationContext(), MyIndexActivity.class.getName())) {
          navigateTo(MyIndexActivity.class);
          overridePendingTransition(0, 0);
          finish();
        }
      }
    });

    tab3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isTopActivity(getApplicationContext(), MoreActivity.class.getName())) {
          navigateTo(MoreActivity.class);
          overridePendingTransition(0, 0);
          finish();
        }
      }
    });
  }

  /**
   * The login screen slides in from the bottom; navigateForResult also stores the request code as
   * an extra.
   */
  protected void startLoginForResult(int requestCode) {
    navigateForResult(LoginActivity.class, requestCode);
    overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
  }

  /**
   * Compares the fully qualified class name of the top activity in the most recent task; it
   * returns false for a null context, an empty name or no task info.
   */
  private boolean isTopActivity(Context context, String activityName) {
    boolean isTop = false;
    if (context != null && !TextUtils.isEmpty(activityName)) {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
      if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
        isTop = activityName.equals(runningTaskInfos.get(0).topActivity.getClassName());
      }
    }
    return isTop;
  }

  /**
   * Gives a name in the form mainTabNames uses; only onKeyDown calls it.
   */
  private String getTopActivityName() {
    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
    return runningTaskInfo.topActivity.getShortClassName().replace(".Activity.", "");
  }

  protected void navigateTo(Class targetClass) {
    Intent intent = new Intent();
    intent.setClass(this, targetClass);
    startActivity(intent);
  }

  protected void navigateForResult(Class targetClass, int requestCode) {
    Intent intent = new Intent();
    intent.setClass(this, targetClass);
    // The request code goes into the intent as well, so the started screen can read it from its
    // extras.
    intent.putExtra("requestCode", requestCode);
    startActivityForResult(intent, requestCode);
  }

  protected void navigateWithData(Class targetClass, JSONObject data) {
    Intent intent = new Intent();
    intent.setClass(this, targetClass);
    // The JSONObject goes through the Serializable overload of putExtra; receivers read it under
    // the key "data".
    intent.putExtra("data", data);
    startActivity(intent);
  }

  protected void navigateMaybeFinish(Class targetClass, Boolean finished) {
    navigateTo(targetClass);
    // When true, this screen finishes right after the start, so Back does not return to it.
    if (finished) {
      finish();
    }
  }

  protected void showErrorView(String errorMsg) {

    LogUtils.d("viewErrorAppear:" + errorMsg);
    // Replaces the whole layout, so views the subclass bound are gone; refresh rebuilds them by
    // calling initView before refreshData.
    setContentView(R.layout.activity_error);

    Button refreshButton = (Button) findViewById(R.id.btn_error_refresh);
    Button backButton = (Button) findViewById(R.id.btn_error_back);

    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        initView();
        refreshData();
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }


  /**
   * Empty hooks for subclasses to override; the error page's refresh button calls both, in this
   * order.
   */
  protected void initView() {
  }

  protected void refreshData() {
  }

  protected  void startServiceChat() {

    // Reads the cached user JSON stored under "userinfo"; when userInfo is null, the name falls
    // back to "未登录" (not logged in) and tel falls back to "-".
    SharedPreferences sp = getSharedPreferences("APP_DATA", 0);
    JSONObject userInfo = JSONObject.parseObject(sp.getString("userinfo", null));
    LogUtils.d(userInfo);
    HashMap<String, String> clientInfo = new HashMap<>();

    clientInfo.put("name", userInfo != null ? userInfo.getString("real_name") : "未登录");
    clientInfo.put("app", getString(R.string.app_name_alias) + " V" + AppConfig.versionName);
    clientInfo.put("tel", userInfo != null ? userInfo.getString("mobile") : "-" );
    clientInfo.put("system", android.os.Build.VERSION.RELEASE);
    clientInfo.put("device", android.os.Build.MODEL + " - " + android.os.Build.VERSION.SDK);

    // Builds the customer-service chat intent, with the client info map attached for the agent to
    // see.
    Intent intent = new MQIntentBuilder(this)
            .setClientInfo(clientInfo)
            .build();

    startActivity(intent);

  }

  /**
   * Time in milliseconds of the last Back press on a main tab; it starts at zero, so the first
   * press always shows the hint.
   */
  private long lastBackPressTime = 0;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    // The two-press exit applies only when the top activity's name is one of the four main tab
    // screens; every other key or screen gets the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && Arrays.asList(mainTabNames).contains(getTopActivityName())) {
      // For example, with the last press at 10000 ms, a press at 11500 is 1500 ms later, which is
      // not over 2000, so the screen finishes. A press at 12500 (2500 ms later) shows the toast
      // again and stores 12500.
      if (System.currentTimeMillis() - lastBackPressTime > 2000) {
        Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
        lastBackPressTime = System.currentTimeMillis();
      } else {
        finish();
      }
      // Returning true consumes the key, so the default Back handling does not also finish the
      // screen.
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

}
