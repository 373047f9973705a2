/*
 * Keeps the shown rows in one list that the SimpleAdapter reads directly, so subclasses fill it
 * through setEntries and the list view updates in place. Taps and long presses look up the row by
 * position and pass its "number" value to the listener set by setListener; without a listener both
 * do nothing. Once the view exists, onViewCreated asks the base search fragment for a first
 * refresh.
 */
package valnorel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list of entries (a name and a number each): a tap calls the number, a long press puts it on
 * the dialpad to edit it first.
 */
public abstract class EntryListFragment extends BaseSearchFragment {
    /**
     * Shared with the adapter by reference, so it must be changed in place and never replaced, or
     * the list view would keep showing the old rows.
     */
    protected final List<Map<String, String>> entries = new ArrayList<>();
    private SimpleAdapter adapter;
    private ListView listView;
    private SearchResultsFragment.Listener listener;

    public void setListener(SearchResultsFragment.Listener listener) {
        this.listener = listener;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_fragment, container, false);
        listView = view.findViewById(R.id.search_results_list);
        // The "name" and "number" keys of each map fill text1 and text2 of the two-line row; a
        // missing key leaves that line blank.
        adapter = new SimpleAdapter(getActivity(), entries, android.R.layout.simple_list_item_2,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, item, position, id) -> {
            if (listener != null) {
                listener.onCallNumberDirectly(entries.get(position).get("number"));
            }
        });
        listView.setOnItemLongClickListener((parent, item, position, id) -> {
            if (listener != null) {
                listener.showDialpadWithNumber(entries.get(position).get("number"));
            }
            // Returning false when there is no listener leaves the long press unconsumed.
            return listener != null;
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshResults(true);
    }

    protected void setEntries(List<Map<String, String>> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
        // Before onCreateView there is no adapter yet; the entries are still stored and appear
        // once the adapter is built on this list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
