/*
 * Contacts tab that shows a new contact list fragment. Its add button opens the insert-contact
 * intent through AccountsHelper, which is also given a not-available message resource. The click
 * is reported as handled by returning true.
 */
package valnorel;

import android.content.Context;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.zoiperpremium.android.app.R;

public class ContactsTab extends BaseTab {

    /**
     * Kept in its own field because onFabClick needs a context and BaseTab stores none; it is
     * still null while the BaseTab constructor runs.
     */
    private final Context context;

    public ContactsTab(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Fragment getFragment() {
        return new ContactsListFragment();
    }

    @Override
    public void styleFab(final Context context, final ImageButton fabButton) {
        fabButton.setImageDrawable(getAddIcon(context));
    }

    @Override
    public boolean onFabClick() {
        AccountsHelper.launch(this.context, ContactIntents.createInsertIntent(), R.string.add_contact_not_available);
        return true;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_tab_contacts;
    }

    @Override
    protected int getFabDescriptionRes() {
        return R.string.content_description_fab_add_contact;
    }

    @Override
    protected int getTitleRes() {
        return R.string.content_description_tab_all_contacts;
    }
}
