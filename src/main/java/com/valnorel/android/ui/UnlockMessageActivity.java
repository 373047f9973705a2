package com.valnorel.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.zoiperpremium.android.app.R;

/**
 * Tells the user what an unlock code just turned on: the gold features or the debug mode.
 */
public class UnlockMessageActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_message);
        boolean debugMode = getIntent().getBooleanExtra("EXTRA_SHOW_UNLOCK_DEBUG_MODE", false);
        ((TextView) findViewById(R.id.unlock_message_text)).setText(
                debugMode ? R.string.unlock_message_debug_mode : R.string.unlock_message_gold);
        findViewById(R.id.unlock_message_ok).setOnClickListener(v -> finish());
    }
}
