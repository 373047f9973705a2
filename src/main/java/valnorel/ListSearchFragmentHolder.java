/*
 * A SearchFragmentHolder that adds only its fragment tag, "list_search".
 */
package valnorel;

import androidx.fragment.app.FragmentManager;

public class ListSearchFragmentHolder extends SearchFragmentHolder {

    ListSearchFragmentHolder(FragmentManager fragmentManager, SearchResultsFragment fragment) {
        super(fragmentManager, fragment);
    }

    @Override
    public String getTag() {
        return "list_search";
    }
}
