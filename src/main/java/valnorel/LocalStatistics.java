/*
 * Holds the local side's network counters for one call in protected fields that subclasses fill,
 * and exposes them through read-only getters. nativeDialerId and localCallLogId link the numbers
 * to their call and have no getters here.
 */
package valnorel;

/**
 * The local side's network statistics of a call, and the call they belong to.
 */
public abstract class LocalStatistics {

    /**
     * Together with localCallLogId, this ties the statistics to a call and is set only by
     * subclasses.
     */
    protected int nativeDialerId;
    protected int localCallLogId;
    protected int totalInputPackets;
    protected int totalInputBytes;
    /**
     * The Payload totals count media bytes only, so they are at most the totals above them.
     */
    protected int totalInputBytesPayload;
    protected int currentInputBitrate;
    protected int averageInputBitrate;
    protected int totalOutputPackets;
    protected int totalOutputBytes;
    protected int totalOutputBytesPayload;
    protected int currentOutputBitrate;
    protected int averageOutputBitrate;
    /**
     * In thousandths: 25 means 2.5 % of the incoming packets were lost.
     */
    protected int currentInputLossPermill;
    /**
     * The current jitter of incoming packets, in milliseconds.
     */
    protected int currentInputJitterMs;

    public int getTotalInputPackets() {
        return totalInputPackets;
    }

    public int getTotalInputBytes() {
        return totalInputBytes;
    }

    public int getTotalInputBytesPayload() {
        return totalInputBytesPayload;
    }

    public int getCurrentInputBitrate() {
        return currentInputBitrate;
    }

    public int getAverageInputBitrate() {
        return averageInputBitrate;
    }

    public int getTotalOutputPackets() {
        return totalOutputPackets;
    }

    public int getTotalOutputBytes() {
        return totalOutputBytes;
    }

    public int getTotalOutputBytesPayload() {
        return totalOutputBytesPayload;
    }

    public int getCurrentOutputBitrate() {
        return currentOutputBitrate;
    }

    public int getAverageOutputBitrate() {
        return averageOutputBitrate;
    }

    public int getCurrentInputLossPermill() {
        return currentInputLossPermill;
    }

    public int getCurrentInputJitterMs() {
        return currentInputJitterMs;
    }
}
