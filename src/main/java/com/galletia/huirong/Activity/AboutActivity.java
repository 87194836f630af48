package com.galletia.huirong.Activity;

import android.os.Bundle;
import android.widget.TextView;

import com.galletia.huirong.R;
import com.galletia.huirong.config.AppConfig;

public class AboutActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    super.setNavTitle(R.string.nav_title_about);
    // Tab index 3 is the More tab, which opens this screen from its About button.
    super.selectBottomTab(3);

    TextView nameText = (TextView) findViewById(R.id.about_text);
    nameText.setText(getString(R.string.app_name) + " V " + AppConfig.versionName);
  }

}
