/*
 * A mutable record whose reported values are set through setters and whose remote values are read
 * through getters. All eight fields travel together in a Parcel in one fixed order.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One remote (RTCP-XR) statistics report of a call. The engine reports the media type, time,
 * Q value and burst density; the remote loss, jitter and round trip are not reported and read 0.
 */
public class RemoteNetworkStatisticsDataParcel implements Parcelable {

    private int mediaType;
    private long timestamp;
    private int remoteQValue;
    private int burstDensity;
    private long remoteLostPackets;
    private long remoteJitter;
    private long remoteRoundTripTime;
    /**
     * The only float field; it is written with writeFloat and read with readFloat.
     */
    private float remotePacketLossRate;

    public RemoteNetworkStatisticsDataParcel() {
    }

    /**
     * Reads in writeToParcel's order and types: int, long, int, int, three longs, then the float.
     * A change in one method needs the same change in the other.
     */
    private RemoteNetworkStatisticsDataParcel(Parcel in) {
        mediaType = in.readInt();
        timestamp = in.readLong();
        remoteQValue = in.readInt();
        burstDensity = in.readInt();
        remoteLostPackets = in.readLong();
        remoteJitter = in.readLong();
        remoteRoundTripTime = in.readLong();
        remotePacketLossRate = in.readFloat();
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRemoteQValue(int remoteQValue) {
        this.remoteQValue = remoteQValue;
    }

    public void setBurstDensity(int burstDensity) {
        this.burstDensity = burstDensity;
    }

    /**
     * There is no setter, so this holds a non-zero value only after being read from a parcel that
     * carried one.
     */
    public long getRemoteLostPackets() {
        return remoteLostPackets;
    }

    public long getRemoteJitter() {
        return remoteJitter;
    }

    public long getRemoteRoundTripTime() {
        return remoteRoundTripTime;
    }

    public float getRemotePacketLossRate() {
        return remotePacketLossRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaType);
        dest.writeLong(timestamp);
        dest.writeInt(remoteQValue);
        dest.writeInt(burstDensity);
        dest.writeLong(remoteLostPackets);
        dest.writeLong(remoteJitter);
        dest.writeLong(remoteRoundTripTime);
        dest.writeFloat(remotePacketLossRate);
    }

    public static final Creator<RemoteNetworkStatisticsDataParcel> CREATOR = new Creator<RemoteNetworkStatisticsDataParcel>() {
        @Override
        public RemoteNetworkStatisticsDataParcel createFromParcel(Parcel in) {
            return new RemoteNetworkStatisticsDataParcel(in);
        }

        @Override
        public RemoteNetworkStatisticsDataParcel[] newArray(int size) {
            return new RemoteNetworkStatisticsDataParcel[size];
        }
    };
}
