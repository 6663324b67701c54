/*
 * Drives the two ways into buying premium from the main screen's nested-folders tab, where
 * explorer mode shows its disabled panel. The first is the upgrade button: the intent it starts is
 * built by hand into the purchase screen, whose buy button is clicked. The second is the dialog
 * tagged whatsInPremium, whose positive button is clicked. After each one the main looper is
 * idled, premium is still not purchased and the disabled panel is still shown.
 */
package com.dordavio.quicksimplegallery.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FullVersionManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasePremiumActivityTest {

    @Test
    public void theUpgradeButtonAndThePremiumDialogStartThePurchaseWhichLeavesPremiumOff() throws Exception {
        // Host state is prepared before the activity is built, and the services the activity
        // started are run only after setup has returned.
        Host.setUp();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        ((TabLayout) main.findViewById(R.id.tabLayout))
                .getTabAt(Globals.mTabsNavigationManager.getIndexById(TabsNavigationManager.TAB_NESTED_FOLDERS)).select();
        // Selecting a tab swaps fragments through posted work, so the main looper must be idled
        // before getCurrentFragment returns the nested-folders page.
        shadowOf(getMainLooper()).idle();
        View explorer = main.getCurrentFragment().getView();
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.explorerModeDisabledRelativeLayout).getVisibility());

        explorer.findViewById(R.id.upgradeButton).performClick();
        // Robolectric records a started activity instead of launching it, so the intent is checked
        // here and the purchase screen is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchasePremiumActivity.class.getName(), intent.getComponent().getClassName());
        PurchasePremiumActivity premium = Robolectric.buildActivity(PurchasePremiumActivity.class, intent).setup().get();
        premium.findViewById(R.id.premiumFragmentBuyButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(FullVersionManager.isPurchased());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premiumFragmentBuyButton).getVisibility());

        // The call is expected to return true when it shows the dialog; the fragment can be found
        // by its tag only after the idle below.
        assertTrue(CommonFunctions.showBuyPremiumMessage(main, R.string.nestedFolders_explorerModeDisabled));
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("whatsInPremium");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(FullVersionManager.isPurchased());
        // This is the explorer view captured before either purchase attempt; its disabled panel is
        // still visible because nothing was bought.
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.explorerModeDisabledRelativeLayout).getVisibility());
    }
}
