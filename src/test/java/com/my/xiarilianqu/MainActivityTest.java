/*
 * Runs MainActivity under Robolectric and checks its effects in the log, where the UnityPlayer
 * stub writes game messages under the Unity tag and helper lines appear under IabHelper. Each test
 * builds two activities, one before and one after the stub billing service is registered. Posted
 * work runs only when logged idles the looper, and counts add up across a test.
 */
package com.my.xiarilianqu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.my.xiarilianqu.util.IabResult;
import com.my.xiarilianqu.util.Inventory;
import com.my.xiarilianqu.util.Purchase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity's jobs. Purchases that would pass the key go to its listeners directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final IabResult mOk = new IabResult(0);
    /**
     * Built before launch registers the stub service, so it plays a device without Play.
     */
    private final MainActivity mWithoutPlay = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MainActivity mActivity = UnityHost.launch();

    /** Idles, then counts log lines under tag holding text. */
    private static long logged(String tag, String text) {
        // Idling first runs the helper's posted inventory and consume work, so their log lines get
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * Holds only a developerPayload field, so getToken gives an empty string; the payload is
     * inserted unescaped.
     */
    private static Purchase purchase(String payload) throws Exception {
        return new Purchase("{\"developerPayload\":\"" + payload + "\"}", "sig");
    }

    @Test
    public void startShowsUnityAndSetsUpBillingOnlyWithPlay() {
        assertEquals(1, logged("facebook", "sdkInitialize  End"));
        assertEquals(mActivity.mUnityPlayer, shadowOf(mActivity).getContentView());
        mActivity.QueryInventoryAsync();
        mWithoutPlay.QueryInventoryAsync();
        mWithoutPlay.BuyItem("1", "gem_pack");
        // Only mActivity reaches the helper's inventory query; the calls on mWithoutPlay add no
        // line.
        assertEquals(1, logged("IabHelper", "Inventory"));
        // Every message contains the empty string, so this counts all Unity messages in the test.
        assertEquals(1, logged("Unity", ""));
    }

    @Test
    public void copyAndChannelIdReachTheGame() throws Exception {
        mActivity.Copy("hello");
        mActivity.getChannelId();
        assertEquals("hello", MainActivity.clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logged("Unity", "U3dReceiverObj getChannleId Android_Google"));
    }

    @Test
    public void everyPurchaseScreenAnswerEndsInOneFailure() {
        mActivity.BuyItem("1", "gem_pack");
        assertEquals(MainActivity.RC_REQUEST, shadowOf(mActivity).getLastIntentSenderRequest().requestCode);
        // Code 1 is not the pending one, so the helper answers false and leaves the purchase
        // pending for the cancel below.
        assertEquals(false, mActivity.mHelper.handleActivityResult(1, Activity.RESULT_OK, null));
        mActivity.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
        mActivity.BuyItem("2", "gem_pack");
        // The test counts this as the second failure: a signature that fails the check makes the
        // helper report 6.
        mActivity.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        assertEquals(2, logged("Unity", "ReceivePurchaseFail"));
    }

    @Test
    public void checkedPurchasesAreReportedAndConsumed() throws Exception {
        Inventory inventory = new Inventory();
        inventory.getAllPurchases().add(purchase("1"));
        inventory.getAllPurchases().add(purchase("2"));
        mActivity.mGotInventoryListener.onQueryInventoryFinished(mOk, inventory);
        // One consume per inventory purchase; the stub service answers each with 8.
        assertEquals(2, logged("IabHelper", "Consume"));
        mActivity.mPurchaseFinishedListener.onIabPurchaseFinished(mOk, purchase("1"));
        mActivity.mPurchaseFinishedListener.onIabPurchaseFinished(mOk, purchase(""));
        mActivity.UnitySendConsumeAsync("2");
        assertEquals(2, logged("Unity", "ReceiveGooglePurchase {\"GooglePurchaaseOrderId\":\"1\",\"GooglePurchaaseData\":"));
        assertEquals(4, logged("Unity", "\"GooglePurchaaseSignature\":\"sig\"}"));
        assertEquals(1, mActivity.PurchaseLst.size());
        mActivity.UnitySendConsumeAsync("1");
        // Counts are cumulative, so 4 means consuming "1" added two lines to the two from the
        // inventory.
        assertEquals(4, logged("IabHelper", "Consume"));
        assertEquals(0, mActivity.PurchaseLst.size());
    }

    @Test
    public void closeUnbindsAndLateListenersReturnEarly() throws Exception {
        mActivity.onDestroy();
        assertEquals(1, shadowOf(mActivity.getApplication()).getUnboundServiceConnections().size());
        mActivity.mPurchaseFinishedListener.onIabPurchaseFinished(mOk, purchase("1"));
        assertEquals(1, logged("Unity", "ReceivePurchaseFail"));
    }

    /** The start: calls MainActivity as Unity does, and cancels each purchase screen. */
    @RunWith(RobolectricTestRunner.class)
    public static class UnityHost {
        /**
         * Any bindService call then gets the stub BillingService, so this must come before
         * building the activity, whose setup binds.
         */
        static MainActivity launch() {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null,
                    new BillingService(RuntimeEnvironment.getApplication()));
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        }

        @Test
        public void run() throws Exception {
            MainActivity activity = launch();
            Object answered = null;
            // The calls property holds semicolon-separated calls such as "BuyItem 1 gem_pack",
            // invoked as BuyItem("1", "gem_pack"); when unset it gives one empty call that matches
            // nothing.
            for (String call : System.getProperty("calls", "").split(";")) {
                String[] words = call.trim().split(" ");
                for (var method : MainActivity.class.getMethods()) {
                    // Every public method of that name is tried, with all arguments as strings; a
                    // count mismatch makes invoke throw.
                    if (method.getName().equals(words[0])) {
                        method.invoke(activity, (Object[]) Arrays.copyOfRange(words, 1, words.length));
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                var screen = shadowOf(activity).getLastIntentSenderRequest();
                // Compared by identity, so each new screen is cancelled once; answered starts
                // null, so nothing is cancelled before a screen exists.
                if (screen != answered) {
                    answered = screen;
                    activity.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
                }
            }
        }
    }
}
