package com.valnorel.android.ui;

/**
 * Base of MainActivity, which itself keeps fragment transactions from running after its state is
 * saved.
 */
public class TransactionSafeActivity extends BaseAppCompatActivity {
}
