/*
 * Wraps a billing client so the app can learn which in-app or subscription products the user owns
 * and can start a purchase of the default product. queryPurchases and performPurchaseFlow each
 * build the client when needed and connect it, then either fetch owned purchases or launch the
 * billing flow. Both paths share mBillingClient and mBillingClientDisconnected. Owned or newly
 * bought items are recorded in FullVersionManager and announced to the rest of the app through
 * local broadcasts and Globals flags. One of those two entry points must run before querySku,
 * because querySku uses the client without building it.
 */
package com.dordavio.quicksimplegallery.iap;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.AppVersionsManager;
import com.dordavio.quicksimplegallery.classes.FullVersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Passed to the billing client as its purchase listener, so results of a launched flow come back
 * to onPurchasesUpdated on this same instance.
 */
public class InAppPurchase implements
		PurchasesUpdatedListener, AcknowledgePurchaseResponseListener,
		ConsumeResponseListener {

	// Listener for SKU detail queries.
	public interface SkuQueryListener {
		/**
		 * Receives the list of SkuDetails returned by the billing client
		 */
		void onSkusReceived(BillingResult result, List<SkuDetails> skuDetailsList);
	}
	
	/**
	 * Called at the end of every onPurchasesUpdated call, whatever the response code, including a
	 * cancelled flow.
	 */
	public interface PurchaseFlowListener {
		void onPurchaseUpdated();
	}
	
	public static final String ELITE_GALLERY_PREMIUM_UNLIMITED = "gallery_elite_pro";
	public static final String EZ_GALLERY_PREMIUM_UNLIMITED = "ezgallery_premium";
	
	
	public static final String SUBSCRIPTION_BASIC = "basic_subscription";
	
	
	
	PurchaseFlowListener mPurchaseFlowListener;
	/**
	 * Filled when the class is initialised, so the product ID here reflects AppVersionsManager's
	 * answer at that moment.
	 */
	static ArrayList<String> inAppSKUs = new ArrayList<>(Arrays.asList(getDefaultSkuId()));
	static ArrayList<String> subscriptionSKUs = new ArrayList<>(Arrays.asList(SUBSCRIPTION_BASIC));
	/**
	 * Union of both lists, built in the static block below; purchases whose SKU is not in it never
	 * unlock the full version when the owned list is processed.
	 */
	static ArrayList<String> allSKUs;
	static {
		allSKUs = new ArrayList<>();
		allSKUs.addAll(inAppSKUs);
		allSKUs.addAll(subscriptionSKUs);
	}
	


	/**
	 * Built lazily by performPurchaseFlow or queryPurchases, and set back to null when the
	 * connection made by queryPurchases drops, so the next call rebuilds it.
	 */
	public BillingClient mBillingClient = null;
	Activity mActivity;
	/**
	 * While true, the next performPurchaseFlow or queryPurchases call starts a connection;
	 * queryPurchases sets it false once setup returns OK.
	 */
	public boolean mBillingClientDisconnected = true;
	
	
	public InAppPurchase(Activity aActivity) {
		mActivity = aActivity;
	}
	
	public void onBillingClientConnected() {
		
	}
	
	/*
	 * Use this when we get billing updated purchase item.
	 */
	public void processPurchaseUpdated() {
		
	}
	
	/**
	 * Chains the two async queries, starting the subscription query only inside the in-app
	 * callback. The shared list therefore holds both result sets before it is processed, exactly
	 * once. Result codes are not checked; the lists are added as delivered.
	 */
	private void queryPurchasesInternal() {
		
		if (mBillingClient == null)
			return;
		
		// Final so both anonymous listeners can append to the same list.
		final ArrayList<Purchase> alPurchaseResult = new ArrayList<>();
		
        mBillingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
			
			@Override
			public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
				
				alPurchaseResult.addAll(purchases);
				
				 mBillingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
					 
					        @Override
					        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
					        	alPurchaseResult.addAll(purchases);
								doSomethingWithPurchasesList(alPurchaseResult);

					        }
					    });
				
				
			}
		});

	
	}
	
	/**
	 * Rebuilds FullVersionManager from the complete owned list and compares the state before and
	 * after to decide the first-time flag. For example, if the state was false and the list holds
	 * a PURCHASED item with a known SKU, the new state is true and the flag is true. For an empty
	 * list, the not-purchased broadcast is sent, the manager is still reset, and the method
	 * continues to the end.
	 */
	private void doSomethingWithPurchasesList(ArrayList<Purchase> aPurchases) {
		
		if (aPurchases == null || aPurchases.size() == 0) {
			Intent intent = new Intent("com.dordavio.quicksimplegallery.InAppNotPurchased");
		    LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
		    
		    
			// we continue below, because we want to reset the full version manager
		}
		
		// Read before the reset so that a change from not owned to owned can be detected.
		boolean oldFullVersionState = FullVersionManager.isPurchasedByInAppPurchaseOrSubscription();
		
		
		if (aPurchases != null) {
			// Reset first, so that only items present in this list count afterwards.
			FullVersionManager.reset();
			for (Purchase purchase: aPurchases) {
				// One purchase can carry several SKUs, and each is checked on its own.
				for (String sku: purchase.getSkus()) {
				
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING && allSKUs.contains(sku)) 
						sendPurchasePendingNotification();

					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && allSKUs.contains(sku)) 
						FullVersionManager.addPurchase(purchase);
				}
			}
		}
		
		boolean newFullVersionState = FullVersionManager.isPurchasedByInAppPurchaseOrSubscription();
		
		// True only on a false-to-true change; an item that was already owned gives false.
		boolean shouldDisplayPurchaseSuccessful = !oldFullVersionState && newFullVersionState;
		boolean shouldDisplayFirstTimePurchase = shouldDisplayPurchaseSuccessful;
		
		sendAppPurchasedNotification(shouldDisplayFirstTimePurchase);
		
		processPurchaseUpdated();
		
	}
	
	
	/**
	 * The same values are kept in Globals for code that reads them instead of receiving the
	 * broadcast.
	 */
	private void sendAppPurchasedNotification(boolean aIsFirstTime) {
		Globals.showPurchaseNotification = true;
		Globals.isFirstTimePurchase = aIsFirstTime;
		Intent intent = new Intent("com.dordavio.quicksimplegallery.appPurchased");
		intent.putExtra("firstTimePurchase", aIsFirstTime);
	    LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
	}
	
	private void sendPurchasePendingNotification() {
		
		Intent intent = new Intent("com.dordavio.quicksimplegallery.appPurchasePending");
	    LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
		
	}
	
	/**
	 * Handles one purchase from a finished flow. A PURCHASED item is counted and announced as a
	 * first-time purchase without checking allSKUs. Any purchase not yet acknowledged is then sent
	 * for acknowledgement, whose reply goes to onAcknowledgePurchaseResponse; the request is
	 * skipped when no client exists.
	 */
	public void handlePurchase(Purchase purchase) {
		
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			FullVersionManager.addPurchase(purchase);
			sendAppPurchasedNotification(true);
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) 
			sendPurchasePendingNotification();
		
		processPurchaseUpdated();
		
		
		  if (!purchase.isAcknowledged()) {
              AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                      .setPurchaseToken(purchase.getPurchaseToken())
                      .build();
              if (mBillingClient != null) {
      			mBillingClient.acknowledgePurchase(params, this);
              }
          }
	}
	
	/**
	 * Passes the billing client's reply to the listener unfiltered, including error results and a
	 * null list.
	 */
	public void querySku(ArrayList<String> aSkus, String aSkuType, SkuQueryListener aSkuQueryListener) {
		
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		
		builder.setType(aSkuType).setSkusList(aSkus);

		mBillingClient.querySkuDetailsAsync(builder
				.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult result,
							List<SkuDetails> skuDetails) {
						
						if (aSkuQueryListener != null)
							aSkuQueryListener.onSkusReceived(result, skuDetails);
					}
				});
		
	}


	@Override
	public void onAcknowledgePurchaseResponse(BillingResult arg0) {
		
	}

	/*
	 * This is called when a purchase comes in, after the billing flow has been launched
	 * (non-Javadoc)
	 * @see com.android.billingclient.api.PurchasesUpdatedListener#onPurchasesUpdated(com.android.billingclient.api.BillingResult, java.util.List)
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult,
			List<Purchase> purchases) {
		
		int responseCode = billingResult.getResponseCode();
        // An OK response with a null list does nothing here.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to do.
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The user already owns the product on this account.
        	FullVersionManager.addInAppPurchases(purchases);
        	// An item that is already owned is announced with firstTimePurchase set to false,
        	// unlike a new purchase in handlePurchase.
        	processPurchaseUpdated();
    		sendAppPurchasedNotification(false);

        }
		
		if (mPurchaseFlowListener != null)
			mPurchaseFlowListener.onPurchaseUpdated();
		
	}

	@Override
	public void onConsumeResponse(BillingResult arg0, String arg1) {
		
	}
	
	public void setPurchaseFlowListener(PurchaseFlowListener aPurchaseFlowListener) {
		mPurchaseFlowListener = aPurchaseFlowListener;
	}

	/**
	 * Chooses the product ID according to the app variant reported by AppVersionsManager.
	 */
	public static String getDefaultSkuId() {
		if (AppVersionsManager.isGalleryElitePro())
			return ELITE_GALLERY_PREMIUM_UNLIMITED;
		else
			return EZ_GALLERY_PREMIUM_UNLIMITED;
	}
	
	/**
	 * When the client is flagged disconnected, it connects first and launches the flow only if
	 * setup returns OK; any other setup code ends silently.
	 */
	public void performPurchaseFlow() {
		
		// A new client is built only when none exists and the flag says disconnected.
		if (mBillingClient == null && mBillingClientDisconnected) {
			mBillingClient = BillingClient.newBuilder(mActivity)
		            .enablePendingPurchases()
		            .setListener(this).build();
		}
		
		if (mBillingClientDisconnected == true) { 
		
			mBillingClient.startConnection(new BillingClientStateListener() {
				
				@Override
				public void onBillingSetupFinished(BillingResult arg0) {
					if (arg0.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						startBillingFlowInternal(getDefaultSkuId());
			        }
				}
				
				@Override
				public void onBillingServiceDisconnected() {
				}
			});
		}
		else {
			startBillingFlowInternal(getDefaultSkuId());
		}
	}
	
	/**
	 * Connects and, on OK setup, clears the flag and fetches owned purchases. When the flag is
	 * already false, this method makes no query.
	 */
	public void queryPurchases() {
		
        if (mBillingClient == null && mBillingClientDisconnected) {
	        mBillingClient = BillingClient.newBuilder(mActivity)
	                .enablePendingPurchases()
	                .setListener(this).build();
        }
		
		if (mBillingClientDisconnected == true) { 
		
	        mBillingClient.startConnection(new BillingClientStateListener() {
	
				@Override
				public void onBillingSetupFinished(BillingResult arg0) {
					if (arg0.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						
						mBillingClientDisconnected = false;
						
			            queryPurchasesInternalAsync();
			        }
				}
				
				@Override
				public void onBillingServiceDisconnected() {
					// Dropping the client here makes the next call build a fresh one.
					mBillingClient = null;
					mBillingClientDisconnected = true;
				}
	        });
		}
	}
	
	void queryPurchasesInternalAsync() {
	
        if (mBillingClient == null)
        	return;
        
        queryPurchasesInternal();
	}
	
	/**
	 * Asks for details of one SKU and launches the flow with the matching detail. The type is
	 * INAPP when the ID is in inAppSKUs and SUBS otherwise, so the default ID gives INAPP and
	 * SUBSCRIPTION_BASIC gives SUBS.
	 */
	void startBillingFlowInternal(final String aSkuId) {
		// List holding the single sku to query
		ArrayList<String> tempArray = new ArrayList<>();
		tempArray.add(aSkuId);

		querySku(tempArray, inAppSKUs.contains(aSkuId) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS, new SkuQueryListener() {


			@Override
			public void onSkusReceived(BillingResult result, List<SkuDetails> skuDetailsList) {


				if (skuDetailsList != null) {

					for (SkuDetails current : skuDetailsList) {

						// Only a detail whose SKU equals the requested ID launches a flow.
						if (current.getSku().equals(aSkuId)) {

							BillingFlowParams
									billingFlowParams =
									BillingFlowParams.newBuilder()
											.setSkuDetails(current)
											.build();

							mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
						}
					}
				}
			}
		});
	
	}

}
