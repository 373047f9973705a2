/*
 * An activity that adds nothing to BaseActivity; onCreate only calls the superclass.
 */
package com.valnorel.android.external;

import android.os.Bundle;

import valnorel.BaseActivity;

public class FirstLaunch extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
