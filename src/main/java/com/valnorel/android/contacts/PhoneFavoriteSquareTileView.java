package com.valnorel.android.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zoiperpremium.android.app.R;

/**
 * One favourite: a starred contact (with its id) or a frequently called number.
 */
public class PhoneFavoriteSquareTileView extends FrameLayout {
    private long contactId = -1;
    private String number;

    public PhoneFavoriteSquareTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(long contactId, String name, String number) {
        this.contactId = contactId;
        this.number = number;
        ((TextView) findViewById(R.id.favorite_tile_name)).setText(name);
        ((TextView) findViewById(R.id.favorite_tile_number)).setText(number);
    }

    /**
     * -1 for a frequently called number that is no contact's favourite.
     */
    public long getContactId() {
        return contactId;
    }

    public String getNumber() {
        return number;
    }
}
