package call.free.international.phone.callfree;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.realization.billing.PickNumberActivity;
import call.free.international.phone.callfree.module.realization.billing.SubscriptionActivity;
import call.free.international.phone.callfree.module.realization.billing.SubscriptionStore;
import call.free.international.phone.callfree.module.user.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Purchases: the subscription offer, number picking and the credit purchase. The Play stand-in
 * takes no payment, so what a test buys is what it put into the store and told the server of.
 */
@RunWith(AppRunner.class)
public class BillingTest extends AppSession {
    private static final String MONTHLY = "subscription_callfree_1200";
    private static final String CREDIT = "iap_callfree_1000";

    @Before
    public void setUp() {
        // The offer animates without end; frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void theSubscriptionOfferEndsCanceledAndGrantsNothing() {
        PlayStoreStandIn.addProduct(new ProductDetails(MONTHLY, BillingClient.ProductType.SUBS, "$12.00", "offer-m"));
        PlayStoreStandIn.addProduct(new ProductDetails("subscription_callfree_4200", BillingClient.ProductType.SUBS, "$42.00", "offer-y"));
        open(MainActivity.class, new Intent());
        // With no order and no number, the billing holder opens the offer once.
        Intent[] offerIntent = new Intent[1];
        waitFor(() -> (offerIntent[0] = started(SubscriptionActivity.class)) != null);
        SubscriptionActivity offer = open(SubscriptionActivity.class, offerIntent[0]).get();
        for (int tries = 1; tries <= 2; tries++) {
            offer.findViewById(R.id.ll_sub_btn).performClick();
            final int expected = tries;
            // A flow that ends unpaid frees the holder for the next one.
            waitFor(() -> canceledFlows() == expected);
        }
        settle(200);
        assertNull(started(PickNumberActivity.class));
        assertEquals("", User.getInstance().getNumber());
        assertFalse(offer.isFinishing());
    }

    @Test
    public void aSubscriberPicksANumberAndACreditPurchaseIsCreditedOnlyOnceTheServerKnowsIt() throws Exception {
        PlayStoreStandIn.addPurchase(BillingClient.ProductType.SUBS, purchase(MONTHLY, "GPA.sub-1", "tok-sub-1"));
        PlayStoreStandIn.addPurchase(BillingClient.ProductType.INAPP, purchase(CREDIT, "GPA.iap-1", "tok-iap-1"));
        ApiServer.registerPurchase(MONTHLY, "GPA.sub-1", "tok-sub-1");
        ActivityController<MainActivity> main = open(MainActivity.class, new Intent());
        waitForLogin();
        // Back in the app, the store's purchases are checked again: the subscription has no number yet.
        leaveAndReturn(main);
        Intent[] pickIntent = new Intent[1];
        waitFor(() -> (pickIntent[0] = started(PickNumberActivity.class)) != null);
        ActivityController<PickNumberActivity> picker = open(PickNumberActivity.class, pickIntent[0]);
        String number = pick(picker.get());
        waitFor(() -> number.equals(User.getInstance().getNumber()));
        assertTrue(picker.get().isFinishing());
        assertFalse(SubscriptionStore.getInstance().hasFailedOrder());
        picker.close();

        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_credit);
        waitFor(() -> main.get().findViewById(R.id.cv_iap) != null && main.get().findViewById(R.id.cv_iap).isShown());
        TextView balance = main.get().findViewById(R.id.credits_values);
        String uid = User.getInstance().getUid();

        // The store holds the credit purchase, but the server has no record of it: refused.
        main.get().findViewById(R.id.cv_iap).performClick();
        leaveAndReturn(main);
        waitFor(() -> ApiServer.getAnswered("/iap.php") == 1);
        // The refusal reaches the app a moment after the server sends it, with nothing shown; a tap
        // before that would start a flow that the late refusal resets, so the user waits a little.
        settle(500);
        assertEquals(0, ApiServer.getCredit(uid), 0);
        assertEquals("0.0¢", balance.getText().toString());

        ApiServer.registerPurchase(CREDIT, "GPA.iap-1", "tok-iap-1");
        main.get().findViewById(R.id.cv_iap).performClick();
        leaveAndReturn(main);
        waitFor(() -> ApiServer.getCredit(uid) == 10.0);
        // The same return also restores the subscription, and that reply, which the server may have
        // made before the credit, can reach the app after the credit's own; the user's next return
        // to the app shows the server's balance.
        settle(500);
        leaveAndReturn(main);
        waitFor(() -> User.getInstance().getCredits() == 10.0);
        assertEquals("1000.0¢", balance.getText().toString());
    }

    @Test
    public void aNumberIsNotBoundWithAPurchaseTheServerDoesNotKnow() {
        open(MainActivity.class, new Intent());
        waitForLogin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickNumberActivity.class)
                .putExtra("orderId", "GPA.unknown").putExtra("purchaseToken", "tok-unknown")
                .putExtra("purchaseTime", System.currentTimeMillis()).putExtra("sku", MONTHLY);
        PickNumberActivity picker = open(PickNumberActivity.class, intent).get();
        pick(picker);
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && find(dialog.getWindow().getDecorView(), picker.getString(R.string.buy_failed_tips)) != null;
        });
        assertFalse(picker.isFinishing());
        assertEquals("", User.getInstance().getNumber());
        // The order stays stored, to be taken up again from the offer.
        assertEquals("GPA.unknown", SubscriptionStore.getInstance().getFailedOrderId());
    }

    /** Waits for the numbers of the screen's first search and takes the first, confirming it. */
    private static String pick(PickNumberActivity picker) {
        ListView list = picker.findViewById(R.id.num_pick_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        String number = (String) list.getAdapter().getItem(0);
        picker.findViewById(R.id.num_pick).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        find(tip.getWindow().getDecorView(), picker.getString(R.string.ok)).performClick();
        return number;
    }

    private static long canceledFlows() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.msg.contains("launch_flow_failed") && l.msg.contains("USER_CANCELED")).count();
    }

    private static Purchase purchase(String product, String order, String token) throws Exception {
        return new Purchase("{\"orderId\":\"" + order + "\",\"productId\":\"" + product + "\",\"purchaseToken\":\""
                + token + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "");
    }
}
