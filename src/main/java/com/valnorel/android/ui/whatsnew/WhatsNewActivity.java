package com.valnorel.android.ui.whatsnew;

import android.os.Bundle;

import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

/**
 * What changed in this version; closing it (button or back) answers 701, so startup goes on.
 */
public class WhatsNewActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);
        findViewById(R.id.whats_new_continue_button).setOnClickListener(v -> close());
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        setResult(701);
        finish();
    }
}
