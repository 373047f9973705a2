package valnorel;

import java.util.EnumMap;
import java.util.Map;

/**
 * The media channels of one call, created on first use.
 */
public class ChannelHolder {
    private final Map<ChannelType, ChannelInfo> channels = new EnumMap<>(ChannelType.class);

    public synchronized ChannelInfo getChannel(ChannelType type) {
        ChannelInfo info = channels.get(type);
        if (info == null) {
            info = new ChannelInfo();
            channels.put(type, info);
        }
        return info;
    }
}
