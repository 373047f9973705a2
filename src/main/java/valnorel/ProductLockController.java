/*
 * Product status stored under the key "zg" that forwards state changes to its ProductController.
 * Validation calls setPushEnabled with wasNotValid. A not-valid result calls setPremiumEnabled
 * with wasValid, and locking calls it with wasValidOrNotValid.
 */
package valnorel;

public class ProductLockController extends ProductStatus {

    ProductLockController(ProductController productController) {
        super(productController);
    }

    @Override
    protected void onValidated() {
        boolean unlocked = wasNotValid();
        getController().setPushEnabled(unlocked);
    }

    @Override
    protected void onNotValid() {
        boolean locked = wasValid();
        getController().setPremiumEnabled(locked);
    }

    @Override
    protected void onLocked() {
        boolean locked = wasValidOrNotValid();
        getController().setPremiumEnabled(locked);
    }

    @Override
    protected String getStoreKey() {
        return "zg";
    }
}
