package valnorel;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.valnorel.android.widget.SearchEditTextLayout;

/**
 * Opens and closes the toolbar search box as search and the dialpad come and go.
 */
public class SearchBarController {
    private static final String KEY_IS_EXPANDED = "key_search_bar_expanded";

    public interface Host {
        boolean isInSearchMode();

        boolean hasSearchText();

        boolean isDialpadShown();

        int getDialpadHeight();

        Toolbar getToolbar();

        boolean hasToolbar();
    }

    private final Host host;
    private final SearchEditTextLayout searchBox;

    public SearchBarController(Host host, SearchEditTextLayout searchBox) {
        this.host = host;
        this.searchBox = searchBox;
    }

    public void expand() {
        searchBox.expand(true);
    }

    public void collapse() {
        searchBox.collapse();
    }

    /**
     * The dialed digits are shown in the search field, so it opens with the dialpad.
     */
    public void onDialpadShown() {
        if (!searchBox.isExpanded()) {
            searchBox.expand(false);
        }
    }

    /**
     * Left open only while a search with text goes on.
     */
    public void onDialpadHidden() {
        if (!host.isInSearchMode() || !host.hasSearchText()) {
            searchBox.collapse();
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_IS_EXPANDED, searchBox.isExpanded());
    }

    public void restoreInstanceState(Bundle savedState) {
        if (savedState.getBoolean(KEY_IS_EXPANDED)) {
            searchBox.expand(false);
        }
    }
}
