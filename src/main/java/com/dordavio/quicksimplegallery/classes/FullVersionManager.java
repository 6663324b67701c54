/*
 * Keeps premium state as a set of SKU strings in private SharedPreferences. addInAppPurchases
 * hands each purchase to addPurchase, which merges the premium SKUs of a completed purchase into
 * the stored set, and every query method reduces to whether that set is non-empty. Replacing the
 * state means calling reset and then recording a new purchase list. The methods that touch the set
 * lock the class, so two additions running at once cannot lose each other's writes.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.iap.InAppPurchase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Purchase state as InAppPurchase records it: the premium SKUs of completed purchases, kept in the
 * "preferences" file so the state holds between starts until the next purchase query replaces it.
 * Premium is on only while at least one such SKU is recorded.
 */
public class FullVersionManager {
    private static final String PREFERENCE_KEY = "purchasedSkus";
    /**
     * Only these three SKUs unlock premium; a completed purchase of anything else leaves the set
     * unchanged.
     */
    private static final List<String> PREMIUM_SKUS = Arrays.asList(InAppPurchase.ELITE_GALLERY_PREMIUM_UNLIMITED,
            InAppPurchase.EZ_GALLERY_PREMIUM_UNLIMITED, InAppPurchase.SUBSCRIPTION_BASIC);

    /**
     * A null list records nothing.
     */
    public static void addInAppPurchases(List<Purchase> purchases) {
        if (purchases == null)
            return;

        for (Purchase purchase : purchases)
            addPurchase(purchase);
    }

    /**
     * Records the premium SKUs of a completed purchase. Pending purchases and other SKUs are
     * ignored.
     */
    public static synchronized void addPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;

        // The set is a copy, so it can be changed and stored back, and a SKU already recorded is
        // kept once: {A} plus a purchase of A and B gives {A, B}.
        Set<String> skus = getPurchasedSkus();
        for (String sku : purchase.getSkus()) {
            if (PREMIUM_SKUS.contains(sku))
                skus.add(sku);
        }
        // apply() updates the in-memory preferences at once, so the next read already sees the new
        // set.
        getPreferences().edit().putStringSet(PREFERENCE_KEY, skus).apply();
    }

    public static boolean isExplorerModeEnabled() {
        return isPurchased();
    }

    public static boolean isPurchased() {
        return isPurchasedByInAppPurchaseOrSubscription();
    }

    public static synchronized boolean isPurchasedByInAppPurchaseOrSubscription() {
        return !getPurchasedSkus().isEmpty();
    }

    /**
     * Forgets every recorded purchase, before a fresh purchase list is recorded.
     */
    public static synchronized void reset() {
        getPreferences().edit().remove(PREFERENCE_KEY).apply();
    }

    private static Set<String> getPurchasedSkus() {
        // A copy: the set the preferences return must not be changed.
        return new HashSet<>(getPreferences().getStringSet(PREFERENCE_KEY, new HashSet<>()));
    }

    /**
     * Globals.mApplicationContext must be set before any method here runs.
     */
    private static SharedPreferences getPreferences() {
        return Globals.mApplicationContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }
}
