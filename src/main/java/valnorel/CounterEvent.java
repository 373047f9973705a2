/*
 * A type 7 statistics entry whose body is the timestamp and the count joined by a comma: (1000, 3)
 * gives "1000,3".
 */
package valnorel;

public class CounterEvent extends StatisticsEntry {

    private final long timestamp;
    private final int count;

    public CounterEvent(long timestamp, int count) {
        super(7);
        this.timestamp = timestamp;
        this.count = count;
    }

    @Override
    public String getBody() {
        return String.valueOf(timestamp) + ',' + String.valueOf(count);
    }
}
