/*
 * Maps a channel's icon type to a call quality badge drawable through one lazily created shared
 * instance. The icon type is read as a one-based index into NetworkQualityLevel's declared order,
 * and the named levels collapse into three badges: bad, fair and good.
 */
package valnorel;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zoiperpremium.android.app.R;

/**
 * The call quality badge for a channel's icon type (ChannelInfo.getIconType): none while no
 * quality is known, then bad, fair or good.
 */
public class CallIconFactory {
    private static CallIconFactory instance;

    public static synchronized CallIconFactory getInstance() {
        if (instance == null) {
            instance = new CallIconFactory();
        }
        return instance;
    }

    public Drawable getIcon(Context context, int iconType) {
        NetworkQualityLevel[] levels = NetworkQualityLevel.values();
        // Zero or below means no quality is known yet, and anything past the enum's size has no
        // level; both give null instead of indexing out of range.
        if (iconType <= 0 || iconType > levels.length) {
            return null;
        }
        // Icon type 1 picks the first declared level, so reordering the enum changes which badge
        // each type shows.
        switch (levels[iconType - 1]) {
            case E_NETWORK_QUALITY_BAD:
            case E_NETWORK_QUALITY_POOR:
                return ContextCompat.getDrawable(context, R.drawable.call_quality_bad);
            case E_NETWORK_QUALITY_FAIR:
                return ContextCompat.getDrawable(context, R.drawable.call_quality_fair);
            case E_NETWORK_QUALITY_GOOD:
            case E_NETWORK_QUALITY_EXCELLENT:
                return ContextCompat.getDrawable(context, R.drawable.call_quality_good);
            default:
                return null;
        }
    }
}
