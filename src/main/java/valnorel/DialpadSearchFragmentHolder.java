/*
 * Holder of the dialpad search fragment, which it identifies by the fixed tag "dialpad_search".
 */
package valnorel;

import androidx.fragment.app.FragmentManager;

public class DialpadSearchFragmentHolder extends SearchFragmentHolder {

    DialpadSearchFragmentHolder(FragmentManager fragmentManager, DialpadSearchFragment fragment) {
        super(fragmentManager, fragment);
    }

    @Override
    public String getTag() {
        return "dialpad_search";
    }
}
