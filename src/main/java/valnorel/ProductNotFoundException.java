/*
 * Checked exception that ProductCache.getProduct throws for an uncached sku; ProductHelper catches
 * it to use defaults.
 */
package valnorel;

public class ProductNotFoundException extends Exception {
    public ProductNotFoundException(String message) {
        super(message);
    }
}
