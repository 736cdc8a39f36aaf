/*
 * Shows the guide screen. Its start button ends the activity with RESULT_OK and puts the main page
 * address under the "url" extra, for the caller to load.
 */
package com.valvatra.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valvatra.app.R;

/**
 * 新手引导，只在第一次打开时显示
 */
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller receives it.
                setResult(RESULT_OK, new Intent().putExtra("url", getString(R.string.main_url)));
                finish();
            }
        });
    }
}
