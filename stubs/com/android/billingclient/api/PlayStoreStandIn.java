/*
 * The catalog and the purchases sit in static maps, so every client that BillingClient.Builder
 * builds in the process sees the same store, and it lasts from one test to the next until reset is
 * called; in this stub no answer depends on a signed-in account or a network.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store behind the billing client: the BillingClient that
 * BillingClient.Builder builds. It answers unpaid. It knows no product and holds no purchase
 * unless a test's own call puts one in ({@link #addProduct}, {@link #addPurchase}); a purchase
 * flow it launches never buys anything and ends as USER_CANCELED. Callbacks of the connection
 * and of the flow arrive on the main thread, query answers on the caller's thread.
 */
public final class PlayStoreStandIn extends BillingClient {

    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<>();
    /** Owned purchases with their product type. */
    private static final Map<Purchase, String> PURCHASES = new LinkedHashMap<>();

    /** Test hook: puts a product into the store's catalog. */
    public static synchronized void addProduct(ProductDetails productDetails) {
        PRODUCTS.put(productDetails.getProductId(), productDetails);
    }

    /** Test hook: gives the user a purchase of a product of the given type. */
    public static synchronized void addPurchase(String productType, Purchase purchase) {
        PURCHASES.put(purchase, productType);
    }

    /** Test hook: empties the catalog and the purchases. */
    public static synchronized void reset() {
        PRODUCTS.clear();
        PURCHASES.clear();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    PlayStoreStandIn(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        // In this stub isReady is true as soon as startConnection returns, before
        // onBillingSetupFinished has run on the main looper, while the library's client reports
        // ready only once its service connection is set up.
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "The stand-in store takes no payment"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            listener.onProductDetailsResponse(disconnected(), new ArrayList<ProductDetails>());
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        synchronized (PlayStoreStandIn.class) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = PRODUCTS.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    private static synchronized List<Purchase> ownedOfType(String productType) {
        List<Purchase> owned = new ArrayList<>();
        for (Map.Entry<Purchase, String> entry : PURCHASES.entrySet()) {
            if (entry.getValue().equals(productType)) {
                owned.add(entry.getKey());
            }
        }
        return owned;
    }

    private static synchronized Purchase findByToken(String purchaseToken) {
        for (Purchase purchase : PURCHASES.keySet()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
            return;
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), ownedOfType(params.getProductType()));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            listener.onPurchaseHistoryResponse(disconnected(), null);
            return;
        }
        // In this stub the history holds only purchases still owned, so a consumed purchase drops
        // out, while Play's purchase history still gives the latest purchase of each product after
        // it has been consumed or has expired.
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), ownedOfType(skuType));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            listener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        Purchase purchase = findByToken(params.getPurchaseToken());
        if (purchase == null) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"));
            return;
        }
        purchase.markAcknowledged();
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        if (!ready) {
            listener.onConsumeResponse(disconnected(), params.getPurchaseToken());
            return;
        }
        boolean removed = false;
        synchronized (PlayStoreStandIn.class) {
            Iterator<Purchase> it = PURCHASES.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                    it.remove();
                    removed = true;
                }
            }
        }
        listener.onConsumeResponse(removed ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"), params.getPurchaseToken());
    }
}
