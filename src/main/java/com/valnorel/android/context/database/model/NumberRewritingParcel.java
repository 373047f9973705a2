/*
 * Wraps one NumberPrefix. The setters write straight into it, toNumberPrefix returns that same
 * object, and the Parcel form carries its seven fields.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import valnorel.NumberPrefix;

/**
 * The number rewriting settings as the number rewriting screen hands them back to the account
 * screen, before they are saved.
 */
public class NumberRewritingParcel implements Parcelable {

    /**
     * Created with the parcel and never replaced, so changes made through the setters after
     * toNumberPrefix are seen by whoever holds the returned object.
     */
    private final NumberPrefix prefix = new NumberPrefix();

    public NumberRewritingParcel() {
    }

    public void setAccountId(int accountId) {
        prefix.accountId = accountId;
    }

    public void setStripDialEnabled(boolean enabled) {
        prefix.stripDialCharactersEnabled = enabled;
    }

    public void setStripCharacters(String characters) {
        prefix.charactersToStrip = characters;
    }

    public void setRewritingEnabled(boolean enabled) {
        prefix.numberRewritingEnabled = enabled;
    }

    public void setRewritingCountry(String country) {
        prefix.numberRewritingCountry = country;
    }

    public void setRewritingPrefix(String rewritingPrefix) {
        prefix.numberRewritingPrefix = rewritingPrefix;
    }

    public void setRemoveCountryCode(boolean remove) {
        prefix.removeCountryCode = remove;
    }

    public NumberPrefix toNumberPrefix() {
        // Returns the live object, not a copy.
        return prefix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(prefix.accountId);
        // Booleans are written as 1 or 0; the reader treats only 1 as true.
        out.writeInt(prefix.stripDialCharactersEnabled ? 1 : 0);
        out.writeString(prefix.charactersToStrip);
        out.writeInt(prefix.numberRewritingEnabled ? 1 : 0);
        out.writeString(prefix.numberRewritingCountry);
        out.writeString(prefix.numberRewritingPrefix);
        out.writeInt(prefix.removeCountryCode ? 1 : 0);
    }

    public static final Creator<NumberRewritingParcel> CREATOR = new Creator<NumberRewritingParcel>() {
        @Override
        public NumberRewritingParcel createFromParcel(Parcel in) {
            // Rebuilt through the setters in the same order writeToParcel writes; the strings may
            // come back null.
            NumberRewritingParcel parcel = new NumberRewritingParcel();
            parcel.setAccountId(in.readInt());
            parcel.setStripDialEnabled(in.readInt() == 1);
            parcel.setStripCharacters(in.readString());
            parcel.setRewritingEnabled(in.readInt() == 1);
            parcel.setRewritingCountry(in.readString());
            parcel.setRewritingPrefix(in.readString());
            parcel.setRemoveCountryCode(in.readInt() == 1);
            return parcel;
        }

        @Override
        public NumberRewritingParcel[] newArray(int size) {
            return new NumberRewritingParcel[size];
        }
    };
}
