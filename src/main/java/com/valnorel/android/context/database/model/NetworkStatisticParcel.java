/*
 * A mutable record of one channel's traffic, loss, jitter and round-trip figures, filled by
 * setters and passed between components as a Parcel. getPacketLossRate derives a percentage from
 * two of these figures. The private Parcel constructor and writeToParcel must list all fourteen
 * fields in the same order and with the same types.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One network statistics report of a call channel, as the engine gives it. The engine reports no
 * bitrates: they read 0.
 */
public class NetworkStatisticParcel implements Parcelable {

    private long bytesSent;
    private long bytesReceived;
    private long packetsSent;
    private long packetsReceived;
    private long packetsLost;
    private long packetsDiscarded;
    private long averageJitter;
    private long maxJitter;
    private long minJitter;
    private long roundTripTime;
    /**
     * outOfOrder and silencePayload are the only int fields; they are written with writeInt, and
     * all the others with writeLong.
     */
    private int outOfOrder;
    private int silencePayload;
    /**
     * These have no setters; they change only through the Parcel constructor, which copies
     * whatever was written.
     */
    private long sendBitrate;
    private long receiveBitrate;

    public NetworkStatisticParcel() {
    }

    /**
     * Reads the fields in writeToParcel's order; reading an int as a long would shift every later
     * field.
     */
    private NetworkStatisticParcel(Parcel in) {
        bytesSent = in.readLong();
        bytesReceived = in.readLong();
        packetsSent = in.readLong();
        packetsReceived = in.readLong();
        packetsLost = in.readLong();
        packetsDiscarded = in.readLong();
        averageJitter = in.readLong();
        maxJitter = in.readLong();
        minJitter = in.readLong();
        roundTripTime = in.readLong();
        outOfOrder = in.readInt();
        silencePayload = in.readInt();
        sendBitrate = in.readLong();
        receiveBitrate = in.readLong();
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setPacketsSent(long packetsSent) {
        this.packetsSent = packetsSent;
    }

    public void setPacketsReceived(long packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    public void setPacketsLost(long packetsLost) {
        this.packetsLost = packetsLost;
    }

    public void setPacketsDiscarded(long packetsDiscarded) {
        this.packetsDiscarded = packetsDiscarded;
    }

    public void setAverageJitter(long averageJitter) {
        this.averageJitter = averageJitter;
    }

    public void setMaxJitter(long maxJitter) {
        this.maxJitter = maxJitter;
    }

    public void setMinJitter(long minJitter) {
        this.minJitter = minJitter;
    }

    public void setRoundTripTime(long roundTripTime) {
        this.roundTripTime = roundTripTime;
    }

    public void setOutOfOrder(int outOfOrder) {
        this.outOfOrder = outOfOrder;
    }

    public void setSilencePayload(int silencePayload) {
        this.silencePayload = silencePayload;
    }

    public long getSentBytes() {
        return bytesSent;
    }

    public long getReceivedBytes() {
        return bytesReceived;
    }

    public long getSentPackets() {
        return packetsSent;
    }

    public long getReceivedPackets() {
        return packetsReceived;
    }

    public long getLostPackets() {
        return packetsLost;
    }

    public long getDiscardedPackets() {
        return packetsDiscarded;
    }

    /**
     * Returns the average jitter, not the maximum that getMaxJitter gives.
     */
    public long getJitter() {
        return averageJitter;
    }

    public long getMaxJitter() {
        return maxJitter;
    }

    public long getRoundTripTime() {
        return roundTripTime;
    }

    public long getSendBitrate() {
        return sendBitrate;
    }

    public long getReceiveBitrate() {
        return receiveBitrate;
    }

    /**
     * Lost packets in percent of the packets expected (received + lost); 0 before any arrive.
     */
    public float getPacketLossRate() {
        // Discarded packets are not part of the expected count. For example, 95 received and 5
        // lost give 5 * 100 / 100 = 5.0.
        long expected = packetsReceived + packetsLost;
        // Multiplying by 100f first makes the division floating-point, so 1 lost out of 3 gives
        // about 33.3 rather than 0.
        return expected == 0 ? 0f : packetsLost * 100f / expected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(bytesSent);
        dest.writeLong(bytesReceived);
        dest.writeLong(packetsSent);
        dest.writeLong(packetsReceived);
        dest.writeLong(packetsLost);
        dest.writeLong(packetsDiscarded);
        dest.writeLong(averageJitter);
        dest.writeLong(maxJitter);
        dest.writeLong(minJitter);
        dest.writeLong(roundTripTime);
        dest.writeInt(outOfOrder);
        dest.writeInt(silencePayload);
        dest.writeLong(sendBitrate);
        dest.writeLong(receiveBitrate);
    }

    public static final Creator<NetworkStatisticParcel> CREATOR = new Creator<NetworkStatisticParcel>() {
        @Override
        public NetworkStatisticParcel createFromParcel(Parcel in) {
            return new NetworkStatisticParcel(in);
        }

        @Override
        public NetworkStatisticParcel[] newArray(int size) {
            return new NetworkStatisticParcel[size];
        }
    };
}
