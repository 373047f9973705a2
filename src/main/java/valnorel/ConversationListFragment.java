/*
 * Shows message threads from RecipientQuery.URI through a SimpleCursorAdapter, listing only
 * threads with messages, newest first. The cursor is reloaded in onStart and whenever the observer
 * fires, which is registered only between onStart and onStop. onDestroyView swaps in a null
 * cursor, which closes the old one. A tapped row's id, taken from the thread's _id column, opens
 * ComposeMessageActivity.
 */
package valnorel;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.zoiperpremium.android.app.R;

/**
 * The messages tab: one row per thread, newest first, with its last message, date and unread
 * count. A row opens its conversation.
 */
public class ConversationListFragment extends Fragment {

    /**
     * The unread column is an SQL subquery counting this thread's im_conversation rows with read =
     * 0. The _id column is needed by the cursor adapter and becomes each row's id.
     */
    private static final String[] PROJECTION = {"_id", "recipient", "snippet", "date",
            "(SELECT COUNT(*) FROM im_conversation WHERE thread_id = im_thread._id AND read = 0) AS unread"};

    private SimpleCursorAdapter adapter;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            load();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_list_fragment, container, false);
        adapter = new SimpleCursorAdapter(requireContext(), R.layout.conversation_list_item, null,
                new String[]{"recipient", "snippet", "date", "unread"},
                new int[]{R.id.conversation_recipient, R.id.conversation_snippet, R.id.conversation_date,
                        R.id.conversation_unread}, 0);
        // The binder formats two columns itself and returns false for the rest, leaving recipient
        // and snippet to the default text binding.
        adapter.setViewBinder((v, cursor, column) -> {
            if (v.getId() == R.id.conversation_date) {
                ((TextView) v).setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(column)));
                return true;
            }
            if (v.getId() == R.id.conversation_unread) {
                int unread = cursor.getInt(column);
                ((TextView) v).setText(String.valueOf(unread));
                // A zero count hides the badge instead of showing 0.
                v.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                return true;
            }
            return false;
        });
        ListView list = view.findViewById(R.id.conversation_list);
        list.setEmptyView(view.findViewById(R.id.conversation_list_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) ->
                startActivity(ComposeMessageActivity.createIntent(requireContext(), id)));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // notifyForDescendants is false, so only notifications on this exact URI reload the list.
        requireContext().getContentResolver().registerContentObserver(RecipientQuery.URI, false, observer);
        load();
    }

    @Override
    public void onStop() {
        requireContext().getContentResolver().unregisterContentObserver(observer);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    private void load() {
        // changeCursor closes the previous cursor; the query runs synchronously on the calling
        // thread.
        adapter.changeCursor(requireContext().getContentResolver().query(RecipientQuery.URI, PROJECTION,
                "message_count > 0", null, "date DESC"));
    }
}
