/*
 * Checks how a purchase passed to InAppPurchase's purchase callback switches premium features on.
 * The helpers build a Purchase from a JSON string, feed it to onPurchasesUpdated and drain the
 * main looper. Another helper counts disabled rows on a freshly built info-panel screen. The first
 * test sees the explorer tab and two info-panel rows locked. It records a purchase on the premium
 * screen while the main activity is paused, and expects every gate open after resume. The second
 * test checks which response codes and purchase states leave premium off, then resets
 * FullVersionManager so later tests start unpurchased.
 */
package com.dordavio.quicksimplegallery.iap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.CustomizeInfoPanelActivity;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.activity.PurchasePremiumActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FullVersionManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    static Purchase purchase(String sku, int jsonState) throws Exception {
        // The JSON carries the product id, a fixed token "t", the given purchase state and
        // acknowledged true; the second argument is an empty signature. A malformed JSON string
        // throws, hence the throws clause.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\",\"purchaseState\":" + jsonState
                + ",\"acknowledged\":true}", "");
    }

    static void purchasesUpdated(InAppPurchase inAppPurchase, int responseCode, Purchase purchase) {
        // The result carries only the response code, and the single purchase is wrapped in a list.
        // Idling afterwards lets anything the callback queued on the main thread, such as view
        // changes, run before the caller asserts.
        inAppPurchase.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(responseCode).build(), Arrays.asList(purchase));
        shadowOf(getMainLooper()).idle();
    }

    /** The info-panel rows that can't be switched on. */
    static int lockedInfoPanelRows() {
        // A new activity is built on every call, so its rows reflect the premium state at that
        // moment rather than at an earlier build.
        ViewGroup rows = Robolectric.buildActivity(CustomizeInfoPanelActivity.class).setup().get().findViewById(R.id.mainRecyclerView);
        int locked = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only the children the RecyclerView has created are counted; a disabled row adds one.
            locked += rows.getChildAt(i).isEnabled() ? 0 : 1;
        }
        return locked;
    }

    @Test
    public void aPurchaseRecordedByThePurchaseCallbackOpensEveryGate() throws Exception {
        Host.setUp();
        // Two rows are locked before any purchase; the same helper must return 0 at the end of the
        // test.
        assertEquals(2, lockedInfoPanelRows());
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        Host.runStartedServices();
        ((TabLayout) main.get().findViewById(R.id.tabLayout))
                .getTabAt(Globals.mTabsNavigationManager.getIndexById(TabsNavigationManager.TAB_NESTED_FOLDERS)).select();
        shadowOf(getMainLooper()).idle();
        View explorer = main.get().getCurrentFragment().getView();
        // Without premium the explorer's list of images and folders is hidden.
        assertEquals(View.GONE, explorer.findViewById(R.id.listOfImagesAndFoldersView).getVisibility());

        // The main activity is paused while the premium screen is in front and resumed afterwards;
        // the explorer checks below are made only after that resume and a looper drain.
        main.pause();
        PurchasePremiumActivity premium = Robolectric.buildActivity(PurchasePremiumActivity.class,
                new Intent(main.get(), PurchasePremiumActivity.class)).setup().get();
        // A default-SKU purchase with state 0 and an OK response. The premium screen then shows
        // its purchased text and hides the buy button.
        purchasesUpdated(new InAppPurchase(premium), BillingResponseCode.OK, purchase(InAppPurchase.getDefaultSkuId(), 0));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premiumFragmentPurchasedTextView).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.premiumFragmentBuyButton).getVisibility());

        main.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.listOfImagesAndFoldersView).getVisibility());
        assertEquals(View.GONE, explorer.findViewById(R.id.explorerModeDisabledRelativeLayout).getVisibility());
        // Once premium is on, asking for the buy-premium message returns false.
        assertFalse(CommonFunctions.showBuyPremiumMessage(main.get(), R.string.nestedFolders_explorerModeDisabled));
        assertEquals(0, lockedInfoPanelRows());
    }

    @Test
    public void onlyACompletedPurchaseOfAPremiumSkuTurnsPremiumOn() throws Exception {
        Host.setUp();
        InAppPurchase inAppPurchase = new InAppPurchase(Robolectric.buildActivity(PurchasePremiumActivity.class).setup().get());
        // Three updates that must each leave premium off: a default-SKU purchase in state 4, a
        // completed purchase of a product that is not a premium SKU, and a completed default-SKU
        // purchase reported with USER_CANCELED.
        purchasesUpdated(inAppPurchase, BillingResponseCode.OK, purchase(InAppPurchase.getDefaultSkuId(), 4)); // pending
        purchasesUpdated(inAppPurchase, BillingResponseCode.OK, purchase("other_product", 0));
        purchasesUpdated(inAppPurchase, BillingResponseCode.USER_CANCELED, purchase(InAppPurchase.getDefaultSkuId(), 0));
        assertFalse(FullVersionManager.isPurchased());

        // ITEM_ALREADY_OWNED for the basic subscription still counts as owned, and explorer mode
        // is enabled.
        purchasesUpdated(inAppPurchase, BillingResponseCode.ITEM_ALREADY_OWNED, purchase(InAppPurchase.SUBSCRIPTION_BASIC, 0));
        assertTrue(FullVersionManager.isExplorerModeEnabled());
        // FullVersionManager's state outlives the test, so it is cleared and checked off again.
        FullVersionManager.reset();
        assertFalse(FullVersionManager.isPurchased());
    }
}
