/*
 * Sleep record holding its end time and duration, with startTime derived as their difference. The
 * body is "timestamp,duration" and parse reads it back in that order, so "1000,200" gives
 * timestamp 1000, duration 200 and startTime 800. Anything other than two comma-separated parts
 * throws IllegalArgumentException, and non-numeric parts throw NumberFormatException.
 */
package valnorel;

public class SleepEvent extends StatisticsEntry {

    public final long duration;
    public final long timestamp;

    public final long startTime;

    public SleepEvent(final long duration, final long timestamp) {
        super(3);
        this.duration = duration;
        this.timestamp = timestamp;
        this.startTime = timestamp - duration;
    }

    @Override
    public String getBody() {
        return String.valueOf(this.timestamp) + "," + String.valueOf(this.duration);
    }

    public static SleepEvent parse(final String entryStr) {
        final String[] parts = entryStr.split(",");
        if (parts.length == 2) {
            try {
                final long duration = Long.valueOf(parts[1]);
                final long timestamp = Long.valueOf(parts[0]);
                return new SleepEvent(duration, timestamp);
            } catch (IndexOutOfBoundsException e) {
            }
        }
        throw new IllegalArgumentException("Bad SleepEvent body: " + entryStr);
    }
}
