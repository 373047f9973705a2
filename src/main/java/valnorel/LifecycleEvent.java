/*
 * A type 6 statistics entry that holds a timestamp and an integer lifecycle code. One constructor
 * maps a state name to its code, and the other takes the code directly. parse rebuilds an entry
 * from the "timestamp,code" body that getBody writes.
 */
package valnorel;

public class LifecycleEvent extends StatisticsEntry {
    public final long timestamp;
    public final int eventCode;

    public LifecycleEvent(long timestamp, String state) {
        super(6);
        this.timestamp = timestamp;
        this.eventCode = eventCodeOf(state);
    }

    public LifecycleEvent(long timestamp, int eventCode) {
        super(6);
        this.timestamp = timestamp;
        this.eventCode = eventCode;
    }

    @Override
    public String getBody() {
        return String.valueOf(timestamp) + ',' + String.valueOf(eventCode);
    }

    public static LifecycleEvent parse(String body) {
        // Long.valueOf and Integer.valueOf throw NumberFormatException, a subclass of
        // IllegalArgumentException, so bad numbers reach the caller just like a wrong part count.
        // "1000,4" parses; "1000" throws.
        String[] parts = body.split(",");
        if (parts.length == 2) {
            try {
                return new LifecycleEvent(Long.valueOf(parts[0]),
                        Integer.valueOf(parts[1]));
            } catch (IndexOutOfBoundsException e) {
                // NoOp
            }
        }
        throw new IllegalArgumentException("Bad LifecycleEvent body: " + body);
    }

    private static int eventCodeOf(String state) {
        if (state.equals("ON_STOP")) {
            return 1;
        } else if (state.equals("ON_PAUSE")) {
            return 2;
        } else if (state.equals("ON_START")) {
            return 3;
        } else if (state.equals("ON_CREATE")) {
            return 4;
        } else if (state.equals("ON_RESUME")) {
            return 5;
        } else if (state.equals("ON_DESTROY")) {
            return 6;
        }
        return -1;
    }
}
