package com.galletia.huirong.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.jude.rollviewpager.RollPagerView;
import com.galletia.huirong.R;
import com.galletia.huirong.config.AppConfig;

/**
 * APP欢迎页
 */
public class SplashActivity extends BaseActivity {

    Runnable goHomeTask;
    Handler goHomeHandler = new Handler();
    private RollPagerView rollPagerView;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the task root runs the splash. Launched on top of an existing task, it finishes at
        // once and leaves that task as it is.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        initView();
    }

    @Override
    protected void initView(){
        // 隐藏状态栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        prefs = getSharedPreferences("APP_DATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writing null removes AppConfig.VERSION_TIP_KEY, the home screen's update-tip flag, so
        // every cold start clears it. commit writes synchronously.
        editor.putString(AppConfig.VERSION_TIP_KEY, null);
        editor.commit();

        setContentView(R.layout.activity_splash);

        // 设置自动跳转
        goHomeTask = new Runnable() {
            @Override
            public void run() {
                navigateMaybeFinish(BorrowIndexActivity.class, true);
            }
        };

        // After 3000 ms this hands over to BorrowIndexActivity, unless the splash is left first.
        goHomeHandler.postDelayed(goHomeTask, 3000);
    }

    @Override
    protected void onDestroy() {
        goHomeHandler.removeCallbacks(goHomeTask);
        super.onDestroy();
    }
}
