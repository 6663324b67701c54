/*
 * The message and a dialog type value go into the arguments. The dialog comes from the base
 * class's createDialogBuilder, to which this class adds a buy button that starts the purchase flow
 * and a close button with no listener that just dismisses.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.iap.InAppPurchase;

/**
 * Tells why premium is needed, shows the premium page and offers to buy it through the in-app
 * purchase flow. Premium turns on only when that flow records a purchase.
 */
public class WhatsInPremiumDialogFragment extends FeaturedFeaturesFragmentDialog {

    /**
     * aMessage, e.g. what the user tried that needs premium, is the dialog's title.
     */
    public static DialogFragment newInstance(String aMessage) {
        DialogFragment frag = new WhatsInPremiumDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", aMessage);
        args.putInt("dialogType", 2);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws if the fragment is no longer attached when the button is pressed.
        return createDialogBuilder()
                .setPositiveButton(R.string.premium_buy, (dialog, which) -> new InAppPurchase(requireActivity()).performPurchaseFlow())
                .setNegativeButton(R.string.general_close, null)
                .create();
    }
}
