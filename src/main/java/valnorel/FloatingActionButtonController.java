/*
 * Moves a container view holding the button by translationX only, from 0 at the centre to
 * getRightOffset at the edge. setScreenWidth must be called before any positioning, because the
 * offset is derived from it. Scaling and visibility act on the same container and share its
 * animator with the slide.
 */
package valnorel;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.zoiperpremium.android.app.R;

/**
 * Places the floating action button: centred at the bottom (state 0) or at the right edge
 * (state 2), sliding between the two as the first page scrolls, and scales it in and out.
 */
public class FloatingActionButtonController {
    public static final int ALIGN_MIDDLE = 0;
    /**
     * Any other value passed to setState places the button in the centre.
     */
    public static final int ALIGN_RIGHT = 2;

    private static final int ANIMATION_DURATION = 250;

    private final View container;
    private final ImageButton button;
    private final int buttonWidth;
    private final int marginRight;
    private int screenWidth;

    public FloatingActionButtonController(Activity activity, View container, ImageButton button) {
        this.container = container;
        this.button = button;
        this.buttonWidth = activity.getResources().getDimensionPixelSize(R.dimen.floating_action_button_width);
        this.marginRight = activity.getResources().getDimensionPixelSize(R.dimen.floating_action_button_margin_right);
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setIcon(Drawable icon, String description) {
        button.setImageDrawable(icon);
        button.setContentDescription(description);
    }

    public void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * offset 0 is the centre, 1 the right edge.
     */
    public void onPageScrolled(float offset) {
        // Linear between the two places: with a right offset of 408, an offset of 0.5 moves the
        // button 204 pixels.
        container.setTranslationX(offset * getRightOffset());
    }

    public void setState(int align, boolean animate) {
        float x = align == ALIGN_RIGHT ? getRightOffset() : 0;
        if (animate) {
            container.animate().translationX(x).setDuration(ANIMATION_DURATION).start();
        } else {
            container.setTranslationX(x);
        }
    }

    public void scaleIn(int delayMs) {
        setVisible(true);
        // Scale is set to zero first so the button grows from nothing even if it was already
        // showing.
        container.setScaleX(0f);
        container.setScaleY(0f);
        container.animate().scaleX(1f).scaleY(1f).setStartDelay(delayMs)
                .setInterpolator(AnimUtils.EASE_IN).setDuration(ANIMATION_DURATION).start();
    }

    public void scaleOut() {
        // The start delay is reset because the view's animator keeps the delay set by scaleIn;
        // visibility is cleared only in the end action, after the shrink has played.
        container.animate().scaleX(0f).scaleY(0f).setStartDelay(0)
                .setInterpolator(AnimUtils.EASE_OUT).setDuration(ANIMATION_DURATION)
                .withEndAction(() -> setVisible(false)).start();
    }

    private int getRightOffset() {
        // Distance from the centre to the button's place at the right margin: a width of 1080,
        // button 168 and margin 48 give 540 - 84 - 48 = 408.
        int offset = screenWidth / 2 - buttonWidth / 2 - marginRight;
        // Negated in right-to-left layouts so the button goes to the left edge.
        return ViewUtils.isRtl() ? -offset : offset;
    }
}
