/*
 * Base of every statistics entry: an int type plus a subclass body, written as "type|body", such
 * as "6|1000,4".
 */
package valnorel;

public abstract class StatisticsEntry {
    @StatisticsTypeDef
    public final int type;

    public StatisticsEntry(@StatisticsTypeDef int type) {
        this.type = type;
    }

    public String toEntryString() {
        return String.valueOf(type) + '|' + getBody();
    }

    public abstract String getBody();

}
