package valnorel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per-account proxy features (push proxy, RTP media proxy), each with its servers and purchase
 * state.
 */
public class AccountConfig {

    public enum FeatureType {
        PUSH_NOTIFICATIONS,
        RTP_MEDIA_PROXY
    }

    private final Map<FeatureType, FeatureConfig> features = new EnumMap<>(FeatureType.class);

    /**
     * Null when the account has no such feature.
     */
    public FeatureConfig getPushFeature(FeatureType type) {
        return features.get(type);
    }

    public void setFeature(FeatureType type, FeatureConfig feature) {
        features.put(type, feature);
    }
}
