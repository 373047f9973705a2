package valnorel;

/**
 * A price already formatted for display.
 */
public class StaticPrice implements Price {
    private final String amount;

    public StaticPrice(String amount) {
        this.amount = amount;
    }

    @Override
    public String getAmount() {
        return amount;
    }
}
