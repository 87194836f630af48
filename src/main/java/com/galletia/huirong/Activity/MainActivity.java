/*
 * Shows the activity_main layout on creation and adds no other behaviour, state or listeners to
 * the standard compat activity.
 */
package com.galletia.huirong.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galletia.huirong.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
