/*
 * Plain holder filled by ProductCache from one SkuDetails; priceAmountMicros counts millionths of
 * the currency unit.
 */
package valnorel;

public class ProductData {
    public String price;
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public String originalJson;
    
    public String description;
	public String title;

    public String freeTrialPeriod;
}
