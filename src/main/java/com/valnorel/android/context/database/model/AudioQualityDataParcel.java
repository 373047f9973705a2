/*
 * An immutable record of three call-quality numbers that can be written to a Parcel and rebuilt
 * from one.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio quality of a finished call, in tenths of a second: the call's duration, how long audio was
 * lost, and how many times.
 */
public class AudioQualityDataParcel implements Parcelable {
    private final long duration;
    private final long lossDuration;
    private final int lossCount;

    /**
     * The values are stored as given, with no check of range or unit.
     */
    public AudioQualityDataParcel(long duration, long lossDuration, int lossCount) {
        this.duration = duration;
        this.lossDuration = lossDuration;
        this.lossCount = lossCount;
    }

    /**
     * Reads in the exact order writeToParcel writes: duration, loss duration, then count. A change
     * to one method needs the same change in the other.
     */
    protected AudioQualityDataParcel(Parcel in) {
        duration = in.readLong();
        lossDuration = in.readLong();
        lossCount = in.readInt();
    }

    public long getDuration() {
        return duration;
    }

    public long getLossDuration() {
        return lossDuration;
    }

    public int getLossCount() {
        return lossCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(duration);
        dest.writeLong(lossDuration);
        dest.writeInt(lossCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioQualityDataParcel> CREATOR = new Creator<AudioQualityDataParcel>() {
        @Override
        public AudioQualityDataParcel createFromParcel(Parcel in) {
            return new AudioQualityDataParcel(in);
        }

        @Override
        public AudioQualityDataParcel[] newArray(int size) {
            return new AudioQualityDataParcel[size];
        }
    };
}
