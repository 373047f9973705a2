/*
 * Holds two shared cubic-curve interpolators: EASE_IN starts fast and slows down, and EASE_OUT
 * starts slow and speeds up.
 */
package valnorel;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class AnimUtils {
    public static final Interpolator EASE_IN = new PathInterpolator(0.0f, 0.0f, 0.2f, 1.0f);
    public static final Interpolator EASE_OUT = new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f);
}
