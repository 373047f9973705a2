/*
 * A type 1 entry whose body puts idleTime before upTime, the reverse of the constructor order:
 * (10, 20, 30) gives "10,30,20".
 */
package valnorel;

public class TimestampedEvent extends StatisticsEntry {

    public final long timestamp;
    public final long upTime;
    public final long idleTime;

    public TimestampedEvent(long timestamp, long upTime, long idleTime) {
        super(1);
        this.timestamp = timestamp;
        this.upTime = upTime;
        this.idleTime = idleTime;
    }

    @Override
    public String getBody() {
        return String.valueOf(timestamp) + ',' + String.valueOf(idleTime) + ',' + String.valueOf(upTime);
    }
}
