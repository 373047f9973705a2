/*
 * Builds the main screen's tabs in a fixed order: favorites, recents, contacts, then messages. A
 * tab is left out when its fragment name is in the configured hidden list, and messages also needs
 * SIP messaging enabled. Each built tab takes the next free slot, and its id, from 101 to 104, is
 * mapped to that slot.
 */
package valnorel;

import android.content.Context;
import android.util.SparseIntArray;

import com.zoiperpremium.android.app.R;

import java.util.List;

public final class TabFactory {
    private static int maxTabs = 4;

    private static int tabCount;
    private static SparseIntArray idToIndex = new SparseIntArray();

    private TabFactory() {
    }

    public static BaseTab[] createTabs(Context context) {
        final List<String> hiddenTabs = ConfigFactory.getInstance().getStringList(2002);
        // The array has room for every tab. Slots can remain null, for example for hidden tabs or
        // when messaging is disabled, so callers must use getTabCount rather than the array length.
        final BaseTab[] result = new BaseTab[maxTabs];

        // The state is static, so each call resets the count and the latest call defines
        // getTabCount. Example: with favorites hidden, recents gets 0, contacts 1 and messages 2,
        // for a count of 3.
        tabCount = 0;
        if (!hiddenTabs.contains(context.getResources().getString(R.string.favorites_tab_fragment_name))) {
            result[tabCount] = new FavoritesTab(context);
            idToIndex.put(101, tabCount);
            ++tabCount;
        }

        if (!hiddenTabs.contains(context.getResources().getString(R.string.call_log_tab_fragment_name))) {
            result[tabCount] = new RecentsTab(context);
            idToIndex.put(102, tabCount);
            ++tabCount;
        }

        if (!hiddenTabs.contains(context.getResources().getString(R.string.all_contacts_tab_fragment_name))) {
            result[tabCount] = new ContactsTab(context);
            idToIndex.put(103, tabCount);
            ++tabCount;
        }

        if (!hiddenTabs.contains(context.getResources().getString(R.string.conversations_tab_fragment_name)) &&  CallFeatures.isSipMessagingEnabled()) {
            result[tabCount] = new MessagesTab(context);
            idToIndex.put(104, tabCount);
            ++tabCount;
        }

        return result;
    }

    public static int getTabCount() {
        return tabCount;
    }

    public static int getIndexForId(int id) {
        // An id with no mapping returns 0, the SparseIntArray default.
        return idToIndex.get(id);
    }
}
