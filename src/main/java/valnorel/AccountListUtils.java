package valnorel;

import java.util.ArrayList;
import java.util.List;

public class AccountListUtils {

    /**
     * The accounts the drawer lists, in order; positions in the drawer index this list.
     */
    public static List<CoreAccount> filter(List<? extends CoreAccount> accounts) {
        List<CoreAccount> result = new ArrayList<>();
        if (accounts != null) {
            for (CoreAccount account : accounts) {
                if (account != null) {
                    result.add(account);
                }
            }
        }
        return result;
    }
}
