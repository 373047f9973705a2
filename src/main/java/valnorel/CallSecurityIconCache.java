/*
 * Lazily created singleton that keeps one drawable per call security level and loads it from
 * resources on first request. No security, unconfirmed ZRTP and any other level share one image,
 * while both SRTP levels share another.
 */
package valnorel;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zoiperpremium.android.app.R;

import java.util.HashMap;
import java.util.Map;

public class CallSecurityIconCache {

	private static CallSecurityIconCache instance;
	private Map<CallSecurityLevel, Drawable> cache = new HashMap<>();

	public Drawable getIcon(Context context, CallSecurityLevel level) {
		// containsKey is checked instead of a null get, so a null drawable is cached too and not
		// reloaded. Only the first caller's context is used for each level.
		if (cache.containsKey(level)) {
			return cache.get(level);
		}
		Drawable icon = loadIcon(context, level);
		cache.put(level, icon);
		return icon;
	}

	private Drawable loadIcon(Context context, CallSecurityLevel level) {
		switch (level) {
		case E_CALL_SECURITY_NONE:
			return ContextCompat.getDrawable(context, R.drawable.zrtp_un);
		case E_CALL_SECURITY_ZRTP_UNCOFRIMED:
			return ContextCompat.getDrawable(context, R.drawable.zrtp_un);
		case E_CALL_SECURITY_SDES_SRTP:
			return ContextCompat.getDrawable(context, R.drawable.zrtp_zrtp);
		case E_CALL_SECURITY_ZRTP_SRTP:
			return ContextCompat.getDrawable(context, R.drawable.zrtp_zrtp);
		default:
			return ContextCompat.getDrawable(context, R.drawable.zrtp_un);
		}
	}

	public static CallSecurityIconCache getInstance() {
		if (instance == null) {
			instance = new CallSecurityIconCache();
		}
		return instance;
	}
}
