package com.valnorel.android.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens; each screen sets up its own toolbar through ActionBarHelper.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
}
