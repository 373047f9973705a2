/*
 * Holds the latest values the engine reported for one media channel. Each setter replaces its
 * value whole, with the statistics always set as a fresh array. getIconType and needsConfirmation
 * derive what the call screen shows from these values. Before any report, the statistics are
 * zero-filled and the security level is none.
 */
package valnorel;

/**
 * Quality, statistics and security of one media channel of a call, as the engine reports them.
 */
public class ChannelInfo {
    private NetworkQualityLevel qualityLevel;
    /**
     * Eleven slots, in setNetworkStatistics's argument order: sent, received, lost and discarded
     * packets, jitter, max jitter, round-trip time, sent and received bytes, then send and receive
     * bitrate.
     */
    private long[] statistics = new long[11];
    private float packetLossRate;
    /**
     * Three slots, in argument order: lost packets, jitter, round-trip time.
     */
    private long[] remoteStatistics = new long[3];
    private float remotePacketLossRate;
    private CallSecurityLevel securityLevel = CallSecurityLevel.E_CALL_SECURITY_NONE;
    private String zrtpSas;
    private boolean zrtpCacheMismatch;
    private boolean zrtpKnownPeer;
    private boolean zrtpPeerKnowsUs;
    private String zrtpFailureCause;

    public void setNetworkQualityLevel(NetworkQualityLevel level) {
        qualityLevel = level;
    }

    /**
     * 0 while no quality was reported, else 1 + the level's position.
     */
    public int getIconType() {
        // Example: the first declared level gives 1 and the second gives 2, so reordering the enum
        // constants changes the icon numbers.
        return qualityLevel == null ? 0 : qualityLevel.ordinal() + 1;
    }

    public void setNetworkStatistics(long sentPackets, long receivedPackets, long lostPackets,
            long discardedPackets, long jitter, long maxJitter, long roundTripTime, long sentBytes,
            long receivedBytes, long sendBitrate, long receiveBitrate, float packetLossRate) {
        statistics = new long[] {sentPackets, receivedPackets, lostPackets, discardedPackets, jitter,
                maxJitter, roundTripTime, sentBytes, receivedBytes, sendBitrate, receiveBitrate};
        this.packetLossRate = packetLossRate;
    }

    public void setRemoteNetworkStatistics(long lostPackets, long jitter, long roundTripTime,
            float packetLossRate) {
        remoteStatistics = new long[] {lostPackets, jitter, roundTripTime};
        remotePacketLossRate = packetLossRate;
    }

    public void setSecurityLevel(CallSecurityLevel level) {
        securityLevel = level;
    }

    public CallSecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public void setZrtpSas(String sas) {
        zrtpSas = sas;
    }

    public void setZrtpCacheMismatch(boolean mismatch) {
        zrtpCacheMismatch = mismatch;
    }

    public void setZrtpKnownPeer(boolean knownPeer) {
        zrtpKnownPeer = knownPeer;
    }

    public void setZrtpPeerKnowsUs(boolean peerKnowsUs) {
        zrtpPeerKnowsUs = peerKnowsUs;
    }

    public void setZrtpFailureCause(String cause) {
        zrtpFailureCause = cause;
    }

    /**
     * The short authentication string is to be compared aloud unless both sides already know each
     * other from the cache and the cache matched.
     */
    public boolean needsConfirmation() {
        // With no SAS the result is false, whatever the cache flags say. Example: a SAS with a
        // known peer, a peer that knows us and no mismatch gives false, while any mismatch gives
        // true.
        return zrtpSas != null && (zrtpCacheMismatch || !zrtpKnownPeer || !zrtpPeerKnowsUs);
    }

    public String getZrtpSas() {
        return zrtpSas;
    }
}
