/*
 * Keeps subscription bookkeeping in AppPrefs through one shared instance. A failed order is stored
 * as id, token, time and sku under four keys that are written and removed together. An offline sku
 * is kept under its own key. Readers return "" or 0 when nothing is stored, and the has-checks
 * test only for non-empty text. A static helper opens the store's subscription management page.
 */
package call.free.international.phone.callfree.module.realization.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import call.free.international.phone.callfree.tools.AppPrefs;

import java.util.ArrayList;

public class SubscriptionStore {

    public static SubscriptionStore getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * A null context is a no-op. The page address carries the sku and the package name, and a
     * non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    public static void openSubscriptionManagement(Context context, String sku) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format(
                "https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                sku,
                context.getPackageName()
        )));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public String getFailedOrderId() {
        return AppPrefs.getInstance().getString("sub_failed_order_id", "");
    }

    public long getFailedOrderTime() {
        return AppPrefs.getInstance().getLong("sub_failed_order_time", 0L);
    }

    public String getFailedOrderToken() {
        return AppPrefs.getInstance().getString("sub_failed_order_token", "");
    }

    public String getFailedOrderSku() {
        return AppPrefs.getInstance().getString("sub_failed_order_sku", "");

    }

    public String getOfflineSku() {
        return AppPrefs.getInstance().getString("sub_offline_suk", "");
    }

    /**
     * Decided by the order id alone; the token, time and sku are not checked.
     */
    public boolean hasFailedOrder() {
        return !TextUtils.isEmpty(AppPrefs.getInstance().getString("sub_failed_order_id", ""));
    }

    public boolean hasOfflineSku() {
        return !TextUtils.isEmpty(AppPrefs.getInstance().getString("sub_offline_suk", ""));
    }

    /**
     * Removes all four failed-order keys, so the has-check and every getter fall back to their
     * defaults.
     */
    public void clearFailedOrder() {
        AppPrefs.getInstance().remove("sub_failed_order_id");
        AppPrefs.getInstance().remove("sub_failed_order_token");
        AppPrefs.getInstance().remove("sub_failed_order_time");
        AppPrefs.getInstance().remove("sub_failed_order_sku");
    }

    public void saveFailedOrder(String orderId, String purchaseToken, long purchaseTime, String sku) {
        AppPrefs.getInstance().putString("sub_failed_order_id", orderId);
        AppPrefs.getInstance().putString("sub_failed_order_token", purchaseToken);
        AppPrefs.getInstance().putLong("sub_failed_order_time", purchaseTime);
        AppPrefs.getInstance().putString("sub_failed_order_sku", sku);
    }

    public void saveOfflineSku(String sku) {
        AppPrefs.getInstance().putString("sub_offline_suk", sku);
    }

    private SubscriptionStore() {

    }

    private ArrayList cachedOrders = null;
    private String pendingSku = "";

    /**
     * The JVM initializes this holder class once on first use, so every getInstance call returns
     * the same instance.
     */
    private abstract static class SingletonHolder {
        private static final SubscriptionStore INSTANCE = new SubscriptionStore();

        static SubscriptionStore getInstance() {
            return INSTANCE;
        }
    }
}
