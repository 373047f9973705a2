/*
 * Supplies the shared parts of a main-screen tab. The icon and title are resolved once in the
 * constructor, from resource ids that each subclass returns. The floating action button's image,
 * description and click handling come from per-tab overrides. The three protected drawable helpers
 * give subclasses the dial, add and message images for styleFab.
 */
package valnorel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zoiperpremium.android.app.R;

public abstract class BaseTab implements Tab {
    private final StateListDrawable icon;

    private CharSequence title;


    /**
     * getIconRes and getTitleRes run here, before the subclass constructor body, so they must
     * return constants and must not read subclass fields.
     */
    public BaseTab(final Context context) {
        this.icon = ActionBarHelper.createTabIcon(context, getIconRes());
        this.title = context.getString(getTitleRes());
    }

    public void setFabDescription(final Context context, final ImageButton fab) {
        fab.setContentDescription(context.getString(getFabDescriptionRes()));
    }

    public abstract Fragment getFragment();

    public abstract int getIconRes();

    protected abstract int getFabDescriptionRes();

    public Drawable getIcon() {
        return this.icon;
    }

    protected Drawable getDialIcon(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.fab_ic_dial);
    }

    protected Drawable getAddIcon(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.fab_ic_add);
    }

    protected Drawable getMessageIcon(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.fab_ic_message);
    }

    protected abstract int getTitleRes();

    public CharSequence getTitle() {
        return title;
    }

    public abstract void styleFab(Context context, ImageButton button);

    public boolean onFabClick() {
        return false;
    }
}
