package call.free.international.phone.callfree;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;

import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Credits tab's free credits: ads (filled or not, as callfree.ads.fill says) and the lucky wheel. */
@RunWith(AppRunner.class)
public class CreditsTest extends AppSession {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void openCredits() {
        controller = open(MainActivity.class, new Intent());
        main = controller.get();
        waitForLogin();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_credit);
        settle(100);
        assertNotNull(main.findViewById(R.id.credits_values));
    }

    private String balance() {
        return String.valueOf(((TextView) main.findViewById(R.id.credits_values)).getText());
    }

    @Test
    public void adsThatDoNotFillGiveNoCredit() {
        openCredits();
        ListView earn = main.findViewById(R.id.earn_free_credits_list);
        // Row 0 is "tap an ad", row 1 "watch a video"; both fall back to the same message.
        for (int row = 0; row < 2; row++) {
            earn.performItemClick(earn.getChildAt(row), row, row);
            settle(100);
            assertTrue(shows(main, R.string.get_credits_frequence));
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // No native ad has filled, so the dimmed native ad card (inflated by the taps) stays hidden.
        assertTrue(main.findViewById(R.id.vs_native_container).getVisibility() != View.VISIBLE);
        assertEquals(0, ApiServer.getCredit(User.getInstance().getUid()), 0);
        assertEquals(0, User.getInstance().getCredits(), 0);
    }

    /** The ads that the tab loads fill (the MAX stand-ins' setting); a filled ad plays as soon as it is shown. */
    private void openCreditsWithAdsThatFill() {
        System.setProperty(MaxInterstitialAd.FILL_PROPERTY, "true");
        openCredits();
    }

    /**
     * Remote prizes on, with odds that give every spin prize 1 ($0.10): "nothing" is drawn up to and
     * including its threshold, which only a share below 0 puts out of reach.
     */
    private static void remotePrizeOneOnEverySpin() throws Exception {
        remoteConfig("bool_luck_plate_enable", "true", "double_luck_plate_limited", "1",
                "json_lucky_wheel_proportion_list", "{\"proportion_list\":[-0.001,0,0,0,0,0,0,1.001]}");
    }

    private void tapEarnRow(int row) {
        ListView earn = main.findViewById(R.id.earn_free_credits_list);
        earn.performItemClick(earn.getChildAt(row), row, row);
    }

    /** A tap on the row plays its filled ad; the server gets its credit in dollars and the tab shows it. */
    private void tapEarnRowAndSeeCredit(int row, double dollars, String shown) {
        openCreditsWithAdsThatFill();
        tapEarnRow(row);
        String uid = User.getInstance().getUid();
        waitFor(() -> ApiServer.getCredit(uid) > 0);
        assertEquals(dollars, ApiServer.getCredit(uid), 1e-9);
        waitFor(() -> shown.equals(balance()));
    }

    @Test
    public void aWatchedVideoBringsItsCreditsIntoTheBalanceShown() {
        // The video's fixed reward of 10 is sent to the server in dollars (10 / 10000).
        tapEarnRowAndSeeCredit(1, 0.001, "0.1¢");
    }

    @Test
    public void theAdTaskBringsItsBonusIntoTheBalanceShown() throws Exception {
        remoteConfig("double_interstitial_ads_task_bonus", "0.02");
        tapEarnRowAndSeeCredit(0, 0.02, "2.0¢");
    }

    @Test
    public void theWheelWithTheDefaultOddsWinsNothingSpinAfterSpin() {
        openCredits();
        for (int spin = 0; spin < 2; spin++) {
            main.findViewById(R.id.iv_luck_arrow).performClick();
            // The wheel turns for 8 s; the result follows 0.4 s later.
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            Dialog result = ShadowDialog.getLatestDialog();
            assertTrue(result.isShowing());
            assertNotNull(find(result.getWindow().getDecorView(), main.getString(R.string.luck_plate_rest_no_ad_tip)));
            result.findViewById(R.id.get_credits_dialog_content_yes).performClick();
        }
        settle(200);
        assertEquals(0, ApiServer.getCredit(User.getInstance().getUid()), 0);
        assertEquals("0.0¢", balance());
    }

    @Test
    public void aSpinWithRemotePrizesOnAsksTheServerAndTheBalanceShowsThePrize() throws Exception {
        remotePrizeOneOnEverySpin();
        openCredits();
        main.findViewById(R.id.iv_luck_arrow).performClick();
        String uid = User.getInstance().getUid();
        waitFor(() -> ApiServer.getCredit(uid) > 0);
        assertEquals(0.1, ApiServer.getCredit(uid), 1e-9);
        // The wheel stops; no ad is ready to show first, so the tab shows the prize once it is
        // back in front.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        leaveAndReturn(controller);
        assertEquals("10.0¢", balance());
    }

    @Test
    public void withAnAdReadyASpinStopsOnItsPrizeAndShowsItAtOnce() throws Exception {
        remotePrizeOneOnEverySpin();
        openCreditsWithAdsThatFill();
        main.findViewById(R.id.iv_luck_arrow).performClick();
        String uid = User.getInstance().getUid();
        waitFor(() -> ApiServer.getCredit(uid) > 0);
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        // Prize 1's sector, the balance without leaving the tab, and the team's "got credit" notice.
        assertEquals(358, main.findViewById(R.id.iv_luck_draw).getRotation(), 0);
        assertEquals("10.0¢", balance());
        Intent notice = startedService(SmsReceiverService.class);
        assertEquals("203", notice.getStringExtra("msg_sms_sub_type"));
        assertEquals(main.getString(R.string.noti_body_pretext_luck_draw, CommonTools.formatDollar(main, 0.1, false)),
                notice.getStringExtra("body"));
    }
}
