/*
 * A type 4 entry whose endTime is derived. The body stores only the start and the delay: (1000,
 * 500) gives an endTime of 1500 and the body "1000,500".
 */
package valnorel;

public class TimerEvent extends StatisticsEntry {

    public final long startTime;
    public final long endTime;
    public final long delay;

    public TimerEvent(long startTime, long delay) {
        super(4);
        this.endTime = startTime + delay;
        this.startTime = startTime;
        this.delay = delay;
    }


    @Override
    public String getBody() {
        return String.valueOf(startTime) + ',' + String.valueOf(delay);
    }
}
