/*
 * Shows the app's call log as a two-line list of name, then type plus relative time, reloaded on
 * each resume from the arguments CallLogFragmentFactory sets. load queries the content provider
 * with a date cutoff and an optional type filter, refills the rows list in place and notifies the
 * SimpleAdapter, which reads that same list. A tap hands the row's number to the activity when it
 * is an OnPhoneNumberPickerActionListener, and scroll events go to an activity that is an
 * OnListFragmentScrolledListener.
 */
package valnorel;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recent calls from the app's call log (which holds the phone's calls too when the call log
 * integration is on: native load syncs them first), newest first; a tap calls back.
 */
public class CallLogFragment extends Fragment {
    /**
     * Argument keys read back in load; each must match the key CallLogFragmentFactory writes.
     */
    static final String ARG_FILTER_TYPE = "filter_type";
    static final String ARG_LOG_LIMIT = "log_limit";
    static final String ARG_DATE_LIMIT = "date_limit";

    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    /**
     * When set, each resume first copies the phone's calls into the app log before loading.
     */
    private boolean nativeLoad;

    public void setNativeLoad(boolean nativeLoad) {
        this.nativeLoad = nativeLoad;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_log_fragment, container, false);
        ListView list = view.findViewById(R.id.call_log_list);
        list.setEmptyView(view.findViewById(R.id.call_log_empty));
        adapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "details"}, new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
        // position indexes rows directly, which holds because the adapter was built on this same
        // list.
        list.setOnItemClickListener((parent, item, position, id) -> {
            if (getActivity() instanceof OnPhoneNumberPickerActionListener) {
                ((OnPhoneNumberPickerActionListener) getActivity()).onCallNumberDirectly(rows.get(position).get("number"));
            }
        });
        list.setOnScrollListener(new ScrollListener());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // sync runs on the calling thread here, so the list loaded next already holds the newly
        // copied calls; it returns at once when the integration preference is off.
        if (nativeLoad) {
            CallLogSync.sync(getActivity());
        }
        load();
    }

    private void load() {
        Bundle args = getArguments();
        // -1 means no type filter; a missing count limit means no cap.
        int filterType = args.getInt(ARG_FILTER_TYPE, -1);
        int logLimit = args.getInt(ARG_LOG_LIMIT, Integer.MAX_VALUE);
        // The cutoff is now minus the window: a window of 86400000 ms shows the last day's calls,
        // and with no window the cutoff is at or just below zero, so every dated row passes.
        long since = System.currentTimeMillis() - args.getLong(ARG_DATE_LIMIT, System.currentTimeMillis());

        // The type is joined into the SQL as an int, while the cutoff goes in as a bound argument.
        String selection = "date > ?" + (filterType == -1 ? "" : " AND type = " + filterType);
        rows.clear();
        try (Cursor cursor = getActivity().getContentResolver().query(CallLogContract.CONTENT_URI,
                new String[]{"number", "date", "type", "caller_id"}, selection,
                new String[]{String.valueOf(since)}, "date DESC")) {
            // The count limit is applied while reading, not in the query, so the cursor may hold
            // more rows than are shown.
            while (cursor != null && cursor.moveToNext() && rows.size() < logLimit) {
                Map<String, String> row = new HashMap<>();
                String number = cursor.getString(0);
                String callerId = cursor.getString(3);
                row.put("number", number);
                // An empty or missing caller id falls back to the number as the shown name.
                row.put("name", callerId == null || callerId.isEmpty() ? number : callerId);
                row.put("details", getString(typeLabel(cursor.getInt(2))) + ", "
                        + DateUtils.getRelativeTimeSpanString(cursor.getLong(1)));
                rows.add(row);
            }
        }
        // The rows were cleared and refilled in place, so the adapter must be told even when no
        // rows came back.
        adapter.notifyDataSetChanged();
    }

    private static int typeLabel(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                return R.string.call_log_incoming;
            case CallLog.Calls.OUTGOING_TYPE:
                return R.string.call_log_outgoing;
            default:
                // Any type other than incoming and outgoing, such as rejected or blocked, is
                // labelled missed.
                return R.string.call_log_missed;
        }
    }

    /**
     * Scrolling the list is passed on to the main screen (it hides the dialpad).
     */
    private class ScrollListener implements android.widget.AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
            // Both callbacks are dropped when the host activity does not implement the listener.
            if (getActivity() instanceof OnListFragmentScrolledListener) {
                ((OnListFragmentScrolledListener) getActivity()).onListFragmentScrollStateChange(scrollState);
            }
        }

        @Override
        public void onScroll(android.widget.AbsListView view, int first, int visible, int total) {
            if (getActivity() instanceof OnListFragmentScrolledListener) {
                ((OnListFragmentScrolledListener) getActivity()).onListFragmentScroll(first, visible, total);
            }
        }
    }
}
