/*
 * Product item that also reports trial eligibility, which the premium list checks when labelling
 * trial buttons.
 */
package valnorel;

public abstract class ProductBase implements ProductItem {

    public abstract boolean isTrialEligible();
}
