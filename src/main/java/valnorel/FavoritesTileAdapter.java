/*
 * load rebuilds the tile list from three sources in order: starred contacts from the contacts
 * provider, the pinned ids from PinnedContactsStore, and the numbers from FrequentlyCalledStore.
 * The grid reads the entries through getCount and getView, which binds each Entry's contact id,
 * name and number onto a recycled or newly inflated tile. A contact id of -1 marks a
 * frequent-number tile.
 */
package valnorel;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;
import com.zoiperpremium.android.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The favourite tiles: starred contacts, pinned ones first in their pinned order and the others by
 * name, then the most called numbers that are no favourite yet.
 */
public class FavoritesTileAdapter extends BaseAdapter {
    /**
     * Largest count of frequent numbers requested; fewer tiles may result after starred numbers
     * are skipped.
     */
    private static final int FREQUENT_LIMIT = 10;

    /** The main screen, which hands the drag controller on to the favourites page. */
    public interface Listener {
        void setDragDropController(DragDropController controller);
    }

    static class Entry {
        final long contactId;
        final String name;
        final String number;

        Entry(long contactId, String name, String number) {
            this.contactId = contactId;
            this.name = name;
            this.number = number;
        }
    }

    private final Context context;
    private final List<Entry> entries = new ArrayList<>();

    public FavoritesTileAdapter(Context context) {
        this.context = context;
    }

    public void load() {
        entries.clear();
        List<Entry> starred = new ArrayList<>();
        // Contact ids already taken, so a contact with several phone rows yields one tile, from
        // the first of its rows the name-sorted cursor returns.
        Set<Long> contacts = new HashSet<>();
        // Numbers already shown on starred tiles, so the frequent list below does not repeat them;
        // only each contact's kept number is recorded.
        Set<String> numbers = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER},
                Phone.STARRED + " = 1", null, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                if (contacts.add(cursor.getLong(0))) {
                    starred.add(new Entry(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
                    numbers.add(cursor.getString(2));
                }
            }
        } catch (SecurityException e) {
            Logger.log("FavoritesTileAdapter", "no contacts permission");
        }
        // Pinned order comes first; a pinned id whose contact is not starred matches nothing and
        // is skipped.
        for (long pinned : PinnedContactsStore.getAll()) {
            for (Entry entry : starred) {
                if (entry.contactId == pinned) {
                    entries.add(entry);
                }
            }
        }
        for (Entry entry : starred) {
            // Entry does not override equals, so this is an identity check; it works because the
            // pinned entries are the same objects taken from starred.
            if (!entries.contains(entry)) {
                entries.add(entry);
            }
        }
        for (String number : FrequentlyCalledStore.getFrequent(context, FREQUENT_LIMIT)) {
            if (!numbers.contains(number)) {
                // A frequent-number tile uses the number as its name and -1 as its contact id.
                entries.add(new Entry(-1, number, number));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Entry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow a tile across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneFavoriteSquareTileView tile = (PhoneFavoriteSquareTileView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.phone_favorite_tile, parent, false));
        Entry entry = entries.get(position);
        tile.bind(entry.contactId, entry.name, entry.number);
        return tile;
    }
}
