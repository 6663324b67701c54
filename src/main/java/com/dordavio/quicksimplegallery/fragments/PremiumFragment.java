/*
 * Shows a bundled HTML page about premium in a WebView, with buy and close buttons below it.
 * onCreateView fills the layout fields, and updatePurchaseState reads them. onResume runs
 * updatePurchaseState once directly, then again on every appPurchased local broadcast while the
 * fragment is resumed. The receiver exists only between onResume and onPause, so the direct call
 * in onResume covers purchases made while paused. Buy button visibility combines the showBuyButton
 * argument with FullVersionManager.isPurchased().
 */
package com.dordavio.quicksimplegallery.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.FullVersionManager;
import com.dordavio.quicksimplegallery.iap.InAppPurchase;

/**
 * The premium page with a button that starts the in-app purchase flow. Once FullVersionManager
 * knows of a purchase, the button gives way to a thank-you line. A close button, when shown,
 * finishes the host activity; a tab has none.
 */
public class PremiumFragment extends BaseFragment {
    /**
     * Set in onCreateView. updatePurchaseState dereferences it, so that method must not run before
     * the view exists.
     */
    private View mBuyButton;
    private View mPurchasedTextView;
    /**
     * A fresh receiver is made on every resume and unregistered in the next onPause.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * No-argument constructor for the framework's re-creation. A fragment made with it and given
     * no arguments shows neither the buy nor the close button.
     */
    public PremiumFragment() {
    }

    /**
     * The flags go into the arguments, so a re-created fragment keeps them.
     */
    public PremiumFragment(boolean aShowBuyButton, boolean aShowCloseButton, int aId) {
        super(aId);
        Bundle args = new Bundle();
        args.putBoolean("showBuyButton", aShowBuyButton);
        args.putBoolean("showCloseButton", aShowCloseButton);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.premium_fragment, container, false);

        WebView webView = layout.findViewById(R.id.premiumFragmentWebView);
        // Script is off, and the plain WebViewClient keeps link navigation inside this WebView
        // rather than passing it to another app.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/premium.html");

        mPurchasedTextView = layout.findViewById(R.id.premiumFragmentPurchasedTextView);

        mBuyButton = layout.findViewById(R.id.premiumFragmentBuyButton);
        mBuyButton.setOnClickListener(v -> new InAppPurchase(getActivity()).performPurchaseFlow());

        View closeButton = layout.findViewById(R.id.premiumFragmentCloseButton);
        // Missing arguments count as false, so the close button is hidden.
        closeButton.setVisibility(getArguments() != null && getArguments().getBoolean("showCloseButton") ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> getActivity().finish());

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any exception from unregistering is printed and ignored, so onPause always
            // completes.
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A purchase made while the page is shown arrives as the appPurchased broadcast.
     */
    @Override
    public void onResume() {
        super.onResume();
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updatePurchaseState();
            }
        };
        // Registered on the application context's manager, the same instance onPause unregisters
        // from.
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.dordavio.quicksimplegallery.appPurchased"));

        updatePurchaseState();
    }

    void updatePurchaseState() {
        boolean isPurchased = FullVersionManager.isPurchased();
        boolean showBuyButton = getArguments() != null && getArguments().getBoolean("showBuyButton");

        // Worked cases: flag true and not purchased shows the button; purchased hides it whatever
        // the flag; flag false and not purchased leaves both views hidden.
        mBuyButton.setVisibility(showBuyButton && !isPurchased ? View.VISIBLE : View.GONE);
        mPurchasedTextView.setVisibility(isPurchased ? View.VISIBLE : View.GONE);
    }
}
