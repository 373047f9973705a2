package valnorel;

import androidx.fragment.app.Fragment;

/**
 * A search page; the query comes from the toolbar search box or the dialpad.
 */
public abstract class BaseSearchFragment extends Fragment {
    private String queryString = "";

    public void setQueryString(String queryString) {
        this.queryString = queryString == null ? "" : queryString;
        if (getView() != null) {
            refreshResults(false);
        }
    }

    public String getQueryString() {
        return queryString;
    }

    public abstract void refreshResults(boolean force);
}
