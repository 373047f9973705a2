/*
 * Holds a list of CodecItem and writes it to a Parcel as a count followed by nine values per item.
 * Reading back builds a new list of AccountCodec objects.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import valnorel.AccountCodec;
import valnorel.CodecItem;

/**
 * A codec list handed between the account screens and CodecActivity.
 */
public class ParcelEntry implements Parcelable {

    /**
     * Both getters return this same list, so a change made through either one is seen by the other
     * and by writeToParcel.
     */
    private final ArrayList<CodecItem> entries = new ArrayList<>();

    public ParcelEntry() {
    }

    /**
     * Copies the elements into this object's own list; the caller's list itself is not kept.
     */
    public ParcelEntry(List<CodecItem> codecs) {
        entries.addAll(codecs);
    }

    public void addEntry(CodecItem codec) {
        entries.add(codec);
    }

    public List<? extends CodecItem> getEntries() {
        return entries;
    }

    public ArrayList<CodecItem> getCodecItems() {
        return entries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(entries.size());
        for (CodecItem codec : entries) {
            // Only an AccountCodec has an id; any other CodecItem is written with id 0.
            out.writeInt(codec instanceof AccountCodec ? ((AccountCodec) codec).id : 0);
            out.writeInt(codec.accountId);
            out.writeInt(codec.entryId);
            out.writeInt(codec.codecId);
            out.writeString(codec.codecKey);
            out.writeString(codec.name);
            out.writeInt(codec.isActive ? 1 : 0);
            out.writeInt(codec.isEnabled ? 1 : 0);
            out.writeInt(codec.order);
        }
    }

    public static final Creator<ParcelEntry> CREATOR = new Creator<ParcelEntry>() {
        @Override
        public ParcelEntry createFromParcel(Parcel in) {
            ParcelEntry entry = new ParcelEntry();
            // Reads the count first; 0 or a negative count gives an empty list. Each item comes
            // back as an AccountCodec, whatever its class was when written.
            for (int i = in.readInt(); i > 0; i--) {
                AccountCodec codec = new AccountCodec();
                codec.id = in.readInt();
                codec.accountId = in.readInt();
                codec.entryId = in.readInt();
                codec.codecId = in.readInt();
                codec.codecKey = in.readString();
                codec.name = in.readString();
                codec.isActive = in.readInt() == 1;
                codec.isEnabled = in.readInt() == 1;
                codec.order = in.readInt();
                entry.addEntry(codec);
            }
            return entry;
        }

        @Override
        public ParcelEntry[] newArray(int size) {
            return new ParcelEntry[size];
        }
    };
}
