/*
 * Wraps one Play Billing client for the app. It connects lazily, holds work until the connection
 * is ready, queries owned purchases and history, launches purchase and subscription-upgrade flows,
 * and consumes one-time purchases. Work passed to runWhenReady starts on a new thread once
 * billingReady is true, or waits in startConnection while a connection attempt runs. Cached
 * purchase results go to handlePurchaseResult, which stores order IDs and marks known products
 * valid or not valid. Updates and history go to handlePurchasesResponse, which starts or rechecks
 * server verification for each purchase. Listeners for restore, flow finish and purchase changes
 * are notified at the end of these paths.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;

import androidx.core.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LocalBillingManager implements BillingClientStateListener, PurchaseHistoryResponseListener, PurchasesUpdatedListener {

  private static final String TAG = "LocalBillingClient";

  /**
   * Set once by getInstance; later calls ignore their Context argument.
   */
  private static LocalBillingManager instance;

  private PurchaseListener purchaseListener;
  private FinishListener finishListener;
  private PurchasesChangedListener purchasesChangedListener;

  private BillingClient billingClient;
  /**
   * Tasks that arrive while a connection attempt is in progress. They are drained on a successful
   * setup, each on its own thread. The concurrent queue lets adds and polls come from different
   * threads without locking.
   */
  private Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
  /**
   * True only between a successful setup and a disconnect. runWhenReady and launchPurchaseFlow
   * read it to decide whether a connection is needed first.
   */
  private boolean billingReady = false;
  /**
   * Set when a billing flow is launched and cleared at the end of every handlePurchasesResponse.
   * While it is set, valid purchases go through product.start and finishListener is notified.
   */
  private volatile boolean purchaseFlowActive = false;
  /**
   * Millisecond time of the last history query, loaded from and saved to the preference key lar; 0
   * means no saved check.
   */
  private long lastCheckTime;
  /**
   * Prevents a second startConnection while one is pending; both setup callbacks of that attempt
   * reset it.
   */
  private boolean connecting = false;

  public BillingClient getBillingClient() {
    return billingClient;
  }

  @Override
  public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
    if (DebugFlags.isDebugEnabled()) {
      Logger.log(TAG, Logger.format("onPurchaseHistoryResponse responseCode=%s", billingResult.getResponseCode()));
    }

    handlePurchasesResponse(billingResult.getResponseCode(), PurchaseMapper.map(purchasesList));
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList) {
    if (DebugFlags.isDebugEnabled()) {
      Logger.log(TAG, Logger.format("onPurchasesUpdated responseCode=%s", billingResult.getResponseCode()));
    }

    handlePurchasesResponse(billingResult.getResponseCode(), GooglePurchaseInfo.map(purchasesList));
  }

  /**
   * Queries owned in-app and subscription purchases on every call, but purchase history only when
   * the five-day window has passed. The check time is saved before the history queries are issued,
   * so a history query that fails is not repeated until the next window.
   */
  public void queryAllPurchases() {
    if (DebugFlags.isDebugEnabled()) {
      Logger.log(TAG, "queryPurchases");
    }
    queryPurchasesInternal(SkuType.INAPP);
    queryPurchasesInternal(SkuType.SUBS);

    if (isQueryDue()) {
      if (DebugFlags.isDebugEnabled()) {
        Logger.log(TAG, "Time to execute queryPurchasesAsync");
      }
      saveCheckTime();
      queryPurchasesAsync(SkuType.INAPP);
      queryPurchasesAsync(SkuType.SUBS);
    }
  }

  public void queryPurchasesAsync(final String skuType) {
    runWhenReady(() -> {
      if (DebugFlags.isDebugEnabled()) {
        Logger.log(TAG, Logger.format("queryPurchasesAsync skuType=%s", skuType));
      }

      // Results arrive in onPurchaseHistoryResponse because this manager is passed as the
      // listener.
      billingClient.queryPurchaseHistoryAsync(skuType, LocalBillingManager.this);
    });
  }

  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    // Only an OK code sets billingReady; any other code leaves it unchanged.
    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
      billingReady = true;
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    billingReady = false;
  }

  /**
   * Returns the client's launch response code. If billing is not ready it returns
   * SERVICE_DISCONNECTED without connecting, unlike the methods that go through runWhenReady.
   * Buying a combo plan while an acknowledged, auto-renewing push monthly or yearly subscription
   * is owned turns the flow into an upgrade. That upgrade replaces the old purchase token and
   * charges the prorated price immediately.
   */
  public int launchPurchaseFlow(Activity activity, SkuDetails skuDetails, FinishListener finishListener) {
    if (billingReady) {
      BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);

      if (hasActiveSubscription(skuDetails)) {
        Pair<String, String> pair = getActiveSubscriptionPair();
        BillingFlowParams.SubscriptionUpdateParams.Builder subsUpdateBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
        // Pair.second holds the purchase token of the owned subscription.
        subsUpdateBuilder.setOldSkuPurchaseToken(pair.second);
        subsUpdateBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE);
        BillingFlowParams.SubscriptionUpdateParams subsUpdateParams = subsUpdateBuilder.build();
        paramsBuilder.setSubscriptionUpdateParams(subsUpdateParams);
      }

      BillingFlowParams params = paramsBuilder.build();

      // Set before launching, so the onPurchasesUpdated that follows is handled as part of this
      // flow.
      purchaseFlowActive = true;
      this.finishListener = finishListener;
      return billingClient.launchBillingFlow(activity, params).getResponseCode();
    } else {
      return BillingResponseCode.SERVICE_DISCONNECTED;
    }
  }

  public void querySkuDetails(final List<String> skuList, final String skuType, final SkuDetailsResponseListener listener) {
    // The query waits until billing is connected, and the results go straight to the caller's
    // listener.
    runWhenReady(() -> {
      if (DebugFlags.isDebugEnabled()) {
        Logger.log(TAG, "queryInAppProductDetails");
      }

      SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
      paramsBuilder.setSkusList(skuList).setType(skuType);

      billingClient.querySkuDetailsAsync(paramsBuilder.build(), listener);
    });
  }

  /**
   * Besides storing the listener, this consumes every cached in-app purchase once billing is ready
   * and shows a toast for each one. Each successful consume triggers queryAllPurchases.
   */
  public void setPurchaseListener(PurchaseListener purchaseListener) {
    this.purchaseListener = purchaseListener;

    runWhenReady(() -> {
      Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.INAPP);

      // A non-OK cached result consumes nothing.
      if (result.getResponseCode() != BillingResponseCode.OK) {
        return;
      }

      for (Purchase purchase : result.getPurchasesList()) {
        PurchaseInfo purchaseInfo = new GooglePurchaseInfo(purchase);

        if (DebugFlags.isDebugEnabled()) {
          Logger.log(TAG, "consume sku = " + purchaseInfo.getSku());
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        billingClient.consumeAsync(consumeParams, new ConsumeListener(purchaseInfo.getSku(), true));
      }
    });
  }

  /**
   * Consumes without a toast; a successful consume still re-queries all purchases.
   */
  public void consumePurchase(final String purchaseToken, final String skuName) {
    runWhenReady(() -> {
      if (DebugFlags.isDebugEnabled()) {
        Logger.log(TAG, "consume purchaseToken = " + purchaseToken);
      }

      ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
      billingClient.consumeAsync(consumeParams, new ConsumeListener(skuName, false));
    });
  }

  public void setPurchasesChangedListener(PurchasesChangedListener purchasesChangedListener) {
    this.purchasesChangedListener = purchasesChangedListener;
  }

  public interface PurchaseMarker {}

  public interface PurchasesChangedListener {
    void onPurchasesChanged();
  }

  public interface FinishListener {
    void onFinish();
  }

  public interface PurchaseListener {
    void onPurchasesRestored();
  }

  /**
   * An inner class, so it can call queryAllPurchases on the enclosing manager after an OK consume.
   * Non-OK results are ignored.
   */
  class ConsumeListener implements ConsumeResponseListener {
    private final String sku;
    private final boolean notifyOnConsume;

    private ConsumeListener(String sku, boolean notifyOnConsume) {
      this.sku = sku;
      this.notifyOnConsume = notifyOnConsume;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
      if (billingResult.getResponseCode() == BillingResponseCode.OK) {
        if (notifyOnConsume) {
          ToastHelper.show(sku + " consumed");
        }

        LocalBillingManager.this.queryAllPurchases();
      }
    }
  }

  /**
   * Builds the client with this object as the purchases-updated listener and with pending
   * purchases enabled. It then restores lastCheckTime, using 0 if the read fails so that the first
   * history query is due. Finally it starts connecting at once with an empty task, so later calls
   * find a connection either in progress or ready.
   */
  private LocalBillingManager(Context context) {
    billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build();

    try {
      PreferenceValue<Long> keyValueStore = new PreferenceValue<>(ValnorelApp.getInstance().getPrefs(), "lar");
      lastCheckTime = (Long) keyValueStore.getValue(0L);
    } catch (PreferenceException e) {
      lastCheckTime = 0;
      Logger.log(TAG, e.getMessage());
    }

    startConnection(() -> {
      // no-op
    });
  }

  /**
   * Reads the client's cached purchases of one type synchronously on a worker thread and applies
   * them to product states. It then notifies purchaseListener of a restore, even when the result
   * was null or not OK.
   */
  private void queryPurchasesInternal(final String skuType) {
    runWhenReady(() -> {
      Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
      handlePurchaseResult(skuType, result);

      // Copied to a local so a concurrent setPurchaseListener cannot change it between the null
      // check and the call.
      PurchaseListener listener = purchaseListener;
      if (listener != null) {
        listener.onPurchasesRestored();
      }
    });
  }

  /**
   * While an attempt is running, the task is only queued. On an OK setup, the given task and every
   * queued task each start on a new thread. On a failed setup, connecting is cleared and queued
   * tasks stay for the next successful connection, but the task passed with that attempt is not
   * kept.
   */
  private void startConnection(final Runnable runnable) {
    if (connecting) {
      pendingTasks.add(runnable);
      return;
    }

    connecting = true;

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (DebugFlags.isDebugEnabled()) {
          Logger.log(TAG, Logger.format("onBillingSetupFinished: responseCode=%s", billingResult.getResponseCode()));
        }

        connecting = false;

        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
          billingReady = true;
          new Thread(runnable).start();

          if (!pendingTasks.isEmpty()) {
            Runnable pendingTask;
            while ((pendingTask = pendingTasks.poll()) != null) {
              new Thread(pendingTask).start();
            }
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        connecting = false;
        billingReady = false;
      }
    });
  }

  /**
   * Every task runs on a new thread, never on the caller's thread, so the task may not have run
   * when this returns.
   */
  private void runWhenReady(Runnable runnable) {
    if (!billingReady) {
      startConnection(runnable);
    } else {
      new Thread(runnable).start();
    }
  }

  /**
   * 432000000 ms is 5 × 24 × 3600 × 1000. With lastCheckTime at 0, the query is due.
   */
  private boolean isQueryDue() {
    // five days
    return System.currentTimeMillis() - lastCheckTime > 432000000L;
  }

  /**
   * lastCheckTime changes only if the preference write succeeds, so a failing store leaves the
   * query due on the next call.
   */
  private void saveCheckTime() {
    long checkTime = System.currentTimeMillis();

    try {
      PreferenceValue<Long> keyValueStore = new PreferenceValue<>(ValnorelApp.getInstance().getPrefs(), "lar");
      keyValueStore.setValue(checkTime);
      lastCheckTime = checkTime;
    } catch (PreferenceException e) {
      Logger.log(TAG, e.getMessage());
    }
  }

  /**
   * A null result, a non-OK code or a null list returns before any state change, so product states
   * keep their previous values.
   */
  private void handlePurchaseResult(String skuType, Purchase.PurchasesResult result) {
    if (DebugFlags.isDebugEnabled() && result != null) {
      int purchaseListSize = result.getPurchasesList() != null ? result.getPurchasesList().size() : 0;
      Logger.log(TAG, Logger.format("onQueryPurchases responseCode=%s, purchaseListSize=%s", result.getResponseCode(), purchaseListSize));
    }

    if (result == null) {
      return;
    }

    if (result.getResponseCode() != BillingResponseCode.OK) {
      return;
    }

    List<Purchase> purchases = result.getPurchasesList();

    if (purchases == null) {
      return;
    }

    saveOrderIds(purchases);
    updateProductStates(skuType, purchases);
  }

  /**
   * Updates the validity of the known products of the given type from the received purchases.
   */
  private void updateProductStates(String skuType, List<Purchase> purchases) {
    // Starts with every known product of this type. Each one matched by a purchase is removed, and
    // whatever is left is marked not valid at the end. A type other than INAPP or SUBS leaves the
    // list empty.
    List<Product> allProducts = new ArrayList<>();

    if (skuType.equals(SkuType.INAPP)) {
      allProducts.addAll(ProductFactory.getOneTimeProducts());
    } else if (skuType.equals(SkuType.SUBS)) {
      List<Product> pushProducts = ProductFactory.getPushProducts();
      List<Product> comboProducts = ProductFactory.getComboProducts();
      allProducts.addAll(pushProducts);
      allProducts.addAll(comboProducts);
    }

    for (Purchase purchase : purchases) {
      Product product;

      try {
        // A purchase that maps to no known product is logged and skipped, so its product stays in
        // the list and ends up not valid.
        product = ProductFactory.fromPurchase(purchase);
      } catch (IllegalArgumentException e) {
        Logger.log(TAG, e.getMessage());
        continue;
      }

      ProductStatus status = product.getStatus();

      if (DebugFlags.isDebugEnabled()) {
        Logger.log(TAG, "product = " + product);
        Logger.log(TAG, "purchase originalJson = " + purchase.getOriginalJson());
      }

      PurchaseInfo purchaseInfo = new GooglePurchaseInfo(purchase);

      // Valid means the signature verifies and the SKU matches. A purchase state of 2 marks the
      // product not valid even when the signature is good.
      if (isPurchaseValid(purchaseInfo, product) && !isPurchased(purchaseInfo)) {
        if (DebugFlags.isDebugEnabled()) {
          Logger.log(TAG, "product : " + product + " set valid");
        }
        status.setValid();
      } else {
        status.setNotValid();
      }

      // Removal uses Product.equals, so the factory's product must compare equal to its entry in
      // allProducts for this mark to survive the final loop.
      allProducts.remove(product);
    }

    // Products from LegacyProductRegistry are marked valid whatever purchases were received, and
    // they are left out of the not-valid pass.
    if (LegacyProductRegistry.hasProducts()) {
      List<Product> legacyProducts = LegacyProductRegistry.getProducts();

      if (DebugFlags.isDebugEnabled()) {
        Logger.log(TAG, "there is v2 owned products : " + legacyProducts + " set not valid");
      }
      for (Product product : legacyProducts) {
        product.getStatus().setValid();
      }

      allProducts.removeAll(legacyProducts);
    }

    for (Product product : allProducts) {
      if (DebugFlags.isDebugEnabled()) {
        Logger.log(TAG, "product : " + product + " set not valid");
      }
      product.getStatus().setNotValid();
    }

    // Notified once per call, after all states are set.
    PurchasesChangedListener listener = purchasesChangedListener;
    if (listener != null) {
      listener.onPurchasesChanged();
    }
  }

  /**
   * Compares the raw purchase state with 2. Purchases in that state are neither marked valid nor
   * sent for verification.
   */
  private boolean isPurchased(PurchaseInfo purchaseInfo) {
    return purchaseInfo.getPurchaseState() == 2;
  }

  /**
   * Stores each order ID in preferences with its purchase token as the key, overwriting any
   * earlier value. A failed write is logged and the loop continues.
   */
  private void saveOrderIds(List<Purchase> purchases) {
    if (DebugFlags.isDebugEnabled()) {
      Logger.log(TAG, "savePurchaseOrderId");
    }

    for (Purchase purchase : purchases) {
      String purchaseToken = purchase.getPurchaseToken();
      String orderId = purchase.getOrderId();

      try {
        if (DebugFlags.isDebugEnabled()) {
          Logger.log(TAG, "purchaseToken = " + purchaseToken);
        }
        PreferenceValue<String> purchaseOrderStore = new PreferenceValue<>(ValnorelApp.getInstance().getPrefs(), purchaseToken);
        purchaseOrderStore.setValue(orderId);
      } catch (PreferenceException e) {
        Logger.log(TAG, e.getMessage());
      }
    }
  }

  /**
   * Serves both live updates and history results; any code other than OK only logs. With OK and a
   * list, each known purchase not in state 2 takes one of two paths. If it is valid and a flow is
   * active or its last verification failed, it goes through product.start and checkOem runs after
   * start succeeds. Otherwise it goes straight to checkOem. purchaseFlowActive is cleared on every
   * call, so only the first response after a launch counts as part of the flow.
   */
  private void handlePurchasesResponse(int responseCode, List<PurchaseInfo> purchaseList) {
    if (DebugFlags.isDebugEnabled()) {
      int purchaseListSize = purchaseList != null ? purchaseList.size() : 0;
      Logger.log(TAG, Logger.format("onQueryPurchasesAsync responseCode=%s, purchaseListSize=%s", responseCode, purchaseListSize));
    }

    if (responseCode == BillingResponseCode.SERVICE_UNAVAILABLE) {
      Logger.log(TAG, "onQueryPurchasesAsync : SERVICE_UNAVAILABLE ");
    } else if (responseCode == BillingResponseCode.OK) {
      Logger.log(TAG, "onQueryPurchasesAsync : OK ");

      if (DebugFlags.isDebugEnabled()) {
        int purchaseListSize = purchaseList != null ? purchaseList.size() : 0;
        Logger.log(TAG, Logger.format("onQueryPurchasesAsync responseCode=%d purchaseList.size=%d", responseCode, purchaseListSize));
      }

      if (purchaseList != null) {
        for (PurchaseInfo purchase : purchaseList) {
          Product product;

          try {
            product = ProductFactory.fromSku(purchase.getSku());
          } catch (IllegalArgumentException e) {
            Logger.log(TAG, e.getMessage());
            continue;
          }

          boolean isValid = isPurchaseValid(purchase, product);
          boolean isPurchased = isPurchased(purchase);

          if (DebugFlags.isDebugEnabled()) {
            Logger.log(TAG, "onQueryPurchasesAsync isValid = " + isValid);
            Logger.log(TAG, "onQueryPurchasesAsync purchase originalJson = " + purchase.getOriginalJson());
            Logger.log(TAG, "onQueryPurchasesAsync orderId = " + purchase.getOrderId());
          }

          if (!isPurchased) {
            if (isValid && (purchaseFlowActive || product.isVerifyFailed())) {
              product.start(purchase,new Product.PurchaseListener(){
                @Override
                public void onSuccess() {
                  product.checkOem(purchase);
                }
              });
            } else {
              product.checkOem(purchase);
            }
          }
        }

        // finishListener is called only for an OK code with a non-null list; otherwise the flow
        // ends without it.
        if (purchaseFlowActive) {
          FinishListener listener = finishListener;
          if (listener != null) {
            listener.onFinish();
          }
        }
      }
    }

    purchaseFlowActive = false;
  }

  /**
   * Both checks must pass: the signature of the original JSON, verified with the string resource
   * 2405, and the match between the SKU and the product.
   */
  private boolean isPurchaseValid(PurchaseInfo purchaseInfo, Product product) {
    return SignatureVerifier.verify(ConfigFactory.getResources().getString(2405), purchaseInfo.getOriginalJson(), purchaseInfo.getSignature()) &&
        ProductHelper.skuMatches(purchaseInfo.getSku(), product);
  }

  /**
   * The first call creates the manager and so starts the billing connection; later calls return
   * the same instance.
   */
  public static LocalBillingManager getInstance(Context context) {
    if (instance == null) {
      instance = new LocalBillingManager(context);
    }

    return instance;
  }

  /**
   * True only when the SKU being bought is a combo monthly or yearly product and the client's
   * cached subscriptions include an acknowledged, auto-renewing push monthly or yearly purchase.
   * The query runs synchronously on the caller's thread.
   */
  private boolean hasActiveSubscription(SkuDetails skuDetails) {
    boolean hasSubscription = false;

    if (ProductHelper.skuMatches(skuDetails.getSku(), new ComboMonthlyProduct()) || ProductHelper.skuMatches(skuDetails.getSku(), new ComboYearlyProduct())) {
      Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.SUBS);

      if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
        for (Purchase purchase : result.getPurchasesList()) {
          if (purchase.isAcknowledged() && purchase.isAutoRenewing()) {
            PurchaseInfo purchaseInfo = new GooglePurchaseInfo(purchase);

            if (ProductHelper.skuMatches(purchaseInfo.getSku(), new PushMonthlyProduct()) || ProductHelper.skuMatches(purchaseInfo.getSku(), new YearlySubscriptionProduct())) {
              hasSubscription = true;
              break;
            }
          }
        }
      }
    }

    return hasSubscription;
  }

  /**
   * Takes the first cached subscription and returns its SKU first and its purchase token second.
   * The only caller reaches it after hasActiveSubscription returned true.
   */
  private Pair<String, String> getActiveSubscriptionPair() {
    Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.SUBS);
    Purchase purchase = result.getPurchasesList().get(0);
    String subSku = new GooglePurchaseInfo(purchase).getSku();
    String oldToken = purchase.getPurchaseToken();
    return new Pair<>(subSku, oldToken);
  }
}
