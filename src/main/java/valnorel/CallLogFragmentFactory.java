package valnorel;

import android.os.Bundle;

public class CallLogFragmentFactory {

    /**
     * @param filterType the call type shown, -1 for all
     * @param logLimit   at most this many calls
     * @param dateLimit  only calls of the last dateLimit milliseconds
     */
    public static CallLogFragment newInstance(int filterType, int logLimit, long dateLimit) {
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        args.putInt(CallLogFragment.ARG_FILTER_TYPE, filterType);
        args.putInt(CallLogFragment.ARG_LOG_LIMIT, logLimit);
        args.putLong(CallLogFragment.ARG_DATE_LIMIT, dateLimit);
        fragment.setArguments(args);
        return fragment;
    }
}
