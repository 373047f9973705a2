package valnorel;

/**
 * The search under the dialpad: the dialed digits are the query.
 */
public class DialpadSearchFragment extends SearchResultsFragment {

    public void setDialpadQuery(String digits) {
        setQueryString(digits);
    }
}
