/*
 * An immutable, parcelable choice of which contacts to list. create builds the single-account
 * kind, and ofSpecial builds any other type with no account fields.
 */
package com.valnorel.android.contacts.account;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which contacts the contacts list shows: those of one account (type 0), or all (-2).
 */
public class ContactListFilter implements Parcelable {
    public static final int FILTER_TYPE_ACCOUNT = 0;
    public static final int FILTER_TYPE_ALL_ACCOUNTS = -2;

    public final int filterType;
    public final String accountType;
    public final String accountName;
    public final String dataSet;
    /**
     * Not written to the parcel, so a filter read back from a parcel has a null icon.
     */
    public final Drawable icon;

    private ContactListFilter(int filterType, String accountType, String accountName, String dataSet, Drawable icon) {
        this.filterType = filterType;
        this.accountType = accountType;
        this.accountName = accountName;
        this.dataSet = dataSet;
        this.icon = icon;
    }

    public static ContactListFilter create(String accountType, String accountName, String dataSet, Drawable icon) {
        return new ContactListFilter(FILTER_TYPE_ACCOUNT, accountType, accountName, dataSet, icon);
    }

    /**
     * Takes any type value, such as FILTER_TYPE_ALL_ACCOUNTS; the account fields and the icon stay
     * null.
     */
    public static ContactListFilter ofSpecial(int filterType) {
        return new ContactListFilter(filterType, null, null, null, null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reads in createFromParcel; writeString also carries
        // null values.
        dest.writeInt(filterType);
        dest.writeString(accountType);
        dest.writeString(accountName);
        dest.writeString(dataSet);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactListFilter> CREATOR = new Creator<ContactListFilter>() {
        @Override
        public ContactListFilter createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings come back in the order
            // they were written.
            return new ContactListFilter(in.readInt(), in.readString(), in.readString(), in.readString(), null);
        }

        @Override
        public ContactListFilter[] newArray(int size) {
            return new ContactListFilter[size];
        }
    };
}
