/*
 * A category header that uses its own layout and tints that layout's bottom divider on each bind.
 * Every constructor sets the layout, so the bound row comes from the layout that holds the divider
 * looked up in onBindViewHolder.
 */
package com.valnorel.android.preferences.api;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.zoiperpremium.android.app.R;

import valnorel.IconTintUtils;

public class PreferenceCategoryWrapper extends PreferenceCategory {
    public PreferenceCategoryWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public PreferenceCategoryWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PreferenceCategoryWrapper(Context context) {
        super(context);
        initialize();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The divider view must exist in the bound layout, because its background is used without
        // a null check. Tinting happens before the superclass binds the rest of the row.
        IconTintUtils.apply(holder.findViewById(R.id.bottom_category_divider).getBackground(), R.drawable.preference_list_divider);
        super.onBindViewHolder(holder);
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_category_wrapper);
    }
}
