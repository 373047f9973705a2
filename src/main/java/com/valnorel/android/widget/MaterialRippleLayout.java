/*
 * Builds a RippleDrawable for a view from a colour and an alpha. Used as a background, it wraps
 * the view's current background as its content. Used as an overlay, it goes into the foreground
 * with no content and leaves the background untouched. The defaults are black at 0.2 alpha, drawn
 * under the content.
 */
package com.valnorel.android.widget;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/**
 * Gives a view a touch ripple of the given colour and alpha, over (overlay) or under its content.
 */
public class MaterialRippleLayout {

    public static RippleBuilder on(View view) {
        return new RippleBuilder(view);
    }

    public static class RippleBuilder {
        private final View view;
        private int color = Color.BLACK;
        private float alpha = 0.2f;
        private boolean overlay;

        RippleBuilder(View view) {
            this.view = view;
        }

        public RippleBuilder rippleColor(int color) {
            this.color = color;
            return this;
        }

        public RippleBuilder rippleAlpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        public RippleBuilder rippleOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        /**
         * Hover highlighting is not drawn.
         */
        public RippleBuilder rippleHover(boolean hover) {
            return this;
        }

        public View create() {
            // The colour's own alpha is replaced: 0.2 on black gives argb(51, 0, 0, 0), since 0.2
            // × 255 rounds to 51.
            int rippleColor = Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
            Drawable content = view.getBackground();
            RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(rippleColor),
                    overlay ? null : content, new ColorDrawable(Color.WHITE));
            if (overlay) {
                // View.setForeground requires API 23 or later.
                view.setForeground(ripple);
            } else {
                view.setBackground(ripple);
            }
            return view;
        }
    }
}
