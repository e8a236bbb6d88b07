/*
 * Wraps the Play Billing client for one-time products or subscriptions, reporting results to an
 * IBillingHandler or to per-call listeners. initialize() must run first: it builds mBillingClient
 * with a purchase-update listener and starts the connection, and every other method dereferences
 * that client. getSKUType decides whether queries use INAPP or SUBS, based on
 * PurchaseUtils.isSubscription(). Purchases flow from the update listener or from queries into
 * handlePurchases and handlePurchase. These report each purchased product to the delegate and
 * acknowledge any that are not yet acknowledged. Product details queries feed price callbacks, or
 * launch the purchase flow for subscribe and purchase.
 */
package handwriting.to.text.convert.sbp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {


    /**
     * Log tag for all messages from this class.
     */
    private static final String TAG = BillingProcessor.class.getSimpleName();
    private final Context context;
    /**
     * Null until initialize() runs, and replaced by a fresh client each time it is called again.
     */
    private BillingClient mBillingClient;
    /**
     * May be null; most paths check it before calling, and handlePurchase relies on
     * handlePurchases having checked it.
     */
    private final IBillingHandler delegate;

    // Callbacks for billing events.
    public interface IBillingHandler {
        void onProductPurchased(@NonNull String productID);

        void onPurchaseHistoryRestored();

        /**
         * errorCode is a BillingResponseCode or -100 from initiatePurchase; every call in this
         * class passes null for error.
         */
        void onBillingError(int errorCode, @Nullable Throwable error);

        void onBillingInitialized();

        /**
         * Called once per product from getPurchaseListingDetails, just before the MBSKUDetails
         * overload.
         */
        void onInitSKUPrices(String productID, String price);

        void onInitSKUPrices(MBSKUDetails skuDetails);
    }

    public BillingProcessor(
            Context context,
            IBillingHandler billingHandler
    ) {
        this.context = context;
        this.delegate = billingHandler;
    }


    /**
     * Only PURCHASED purchases are handled, so PENDING ones are skipped until they complete. Each
     * product is reported at once. If the purchase is not yet acknowledged, an acknowledgement is
     * sent and the products are reported a second time on an OK reply. So a new purchase yields
     * two onProductPurchased calls per product.
     */
    protected void handlePurchase(final Purchase purchase) {
        Log.d(TAG, "BillingProcessor handlePurchase");

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            List<String> products = purchase.getProducts();
            for (String produ : products) {
                delegate.onProductPurchased(produ);
            }

            // Acknowledge purchase and grant the item to the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        // A failed acknowledgement produces no callback and is not retried here.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (String produ : products) {
                                delegate.onProductPurchased(produ);
                            }
                        }
                    }
                });


            }
        }
    }

    /**
     * Null or empty lists do nothing, and nothing is handled when no delegate was given.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (delegate != null && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Must be called before any other public method, since they all use mBillingClient.
     */
    public void initialize() {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated");
                // An OK result with a null list is not handled here and falls through to
                // onBillingError with the OK code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    BillingProcessor.this.handlePurchases(purchases);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    String skuType = getSKUType();
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(skuType)
                            .build();
                    mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            handlePurchases(list);
                        }
                    });
                } else if (delegate != null) {
                    delegate.onBillingError(billingResult.getResponseCode(), null);
                }
            }
        };

        mBillingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .build();

        // Connection setup is asynchronous; results arrive later in onBillingSetupFinished.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {


                Log.d(TAG, "onBillingSetupFinished");
                if (delegate != null) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // On success, both delegate calls run on a new background thread,
                        // history-restored first and then initialized, so handlers that touch UI
                        // must switch threads. No purchase query is made at this point.
                        new Thread() {
                            public void run() {
                                delegate.onPurchaseHistoryRestored();
                                delegate.onBillingInitialized();
                            }
                        }.start();

                    } else {
                        // A setup failure is reported directly on the thread that delivers the
                        // setup result.
                        delegate.onBillingError(billingResult.getResponseCode(), null);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; there is no reconnect. After this, isReady is false, so subscribe
                // and purchase do nothing.
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }



    /**
     * Defaults to INAPP and switches to SUBS when PurchaseUtils.isSubscription() is true. This
     * choice drives the already-owned requery, getPurchaseListingDetails and listOwnedProducts,
     * while subscribe, purchase and getSubscribes set their type explicitly.
     */
    private String getSKUType() {
        String skuType = BillingClient.ProductType.INAPP;

        if (PurchaseUtils.isSubscription()) {
            skuType = BillingClient.ProductType.SUBS;
        }
        return skuType;
    }

    /**
     * Holds display data for one product. The period strings are billing periods from subscription
     * pricing phases, left empty when there are none.
     */
    public static class MBSKUDetails {
        private final String sku;
        private final String title;
        private final String price;
        private final String subscriptionPeriod;
        private final String freeTrialPeriod;

        public MBSKUDetails(String sku, String title, String price, String subscriptionPeriod, String freeTrialPeriod) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.subscriptionPeriod = subscriptionPeriod;
            this.freeTrialPeriod = freeTrialPeriod;
        }

        public String getSku() {
            return sku;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getSubscriptionPeriod() {
            return subscriptionPeriod;
        }

        public String getFreeTrialPeriod() {
            return freeTrialPeriod;
        }
    }

    /**
     * Queries details for a single product of the current type. For each returned product, it
     * calls both onInitSKUPrices overloads. A failed query produces no callback.
     */
    public void getPurchaseListingDetails(final String currentBP_PRODUCT_ID) {

        String skuType = getSKUType();

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(currentBP_PRODUCT_ID)
                        .setProductType(skuType)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        Log.d(TAG, "onProductDetailsResponse");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();
                            for (ProductDetails details : skuDetailsList) {
                                Log.d(TAG, "onProductDetailsResponse=" + details);
                                String productID = details.getProductId();

                                String billingPeriod = "";
                                String freeTrialPeriod = "";

                                // Subscriptions have no one-time offer, so for them this starts as
                                // an empty string.
                                String fmtPrice = details.getOneTimePurchaseOfferDetails() != null ? details.getOneTimePurchaseOfferDetails().getFormattedPrice() : "";
                                // Price shown in the SKU details; replaced by the paid subscription phase price, if any.
                                String fmtAmount = fmtPrice;

                                String title = details.getTitle();
                                // Example: phases of a free P1W trial (0 micros) then a paid P1M
                                // at 4.99 give freeTrialPeriod "P1W", billingPeriod "P1M" and a
                                // fmtAmount of the 4.99 formatted price. With several offers or
                                // paid phases, the last one read wins.
                                if (TextUtils.equals(skuType, BillingClient.ProductType.SUBS)) {
                                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = details.getSubscriptionOfferDetails();
                                    if (subscriptionOfferDetailsList != null) {
                                        for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList) {
                                            ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                                            for (ProductDetails.PricingPhase offerPlan : pricingPhases.getPricingPhaseList()) {
                                                // A phase priced above zero micros counts as paid; a
                                                // zero-priced phase is taken as a free trial.
                                                if (offerPlan.getPriceAmountMicros() > 0) {
                                                    fmtAmount = offerPlan.getFormattedPrice();
                                                    billingPeriod = offerPlan.getBillingPeriod();
                                                } else {
                                                    //Free trial period
                                                    freeTrialPeriod = offerPlan.getBillingPeriod();
                                                }
                                            }
                                        }
                                    }
                                }

                                // For a subscription, the empty one-time price falls back to the
                                // paid phase price, so the string overload still gets a price.
                                if (TextUtils.isEmpty(fmtPrice)) {
                                    fmtPrice = fmtAmount;
                                }
                                // The details object carries fmtAmount, which equals fmtPrice
                                // unless a paid subscription phase replaced it.
                                MBSKUDetails skuDetails = new MBSKUDetails(productID, title, fmtAmount, billingPeriod, freeTrialPeriod);
                                if (BillingProcessor.this.delegate != null) {
                                    BillingProcessor.this.delegate.onInitSKUPrices(productID, fmtPrice);
                                    BillingProcessor.this.delegate.onInitSKUPrices(skuDetails);
                                }
                            }
                        }
                    }
                });


    }

    public interface BillingSubsListener {
        void onResult(List<Purchase> subscribes);
    }

    /**
     * Always queries SUBS, whatever getSKUType returns, and passes the list on without checking
     * the response code. A null listener means no query is made.
     */
    public void getSubscribes(final BillingSubsListener delegate) {

        if (delegate != null) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                    delegate.onResult(purchases);
                }
            });

        }
    }

    /**
     * Returns true when any purchase in the list contains the product id, whatever its purchase
     * state. A null list gives false, and currentBP_PRODUCT_ID must not be null.
     */
    public boolean isSubscribed(List<Purchase> queryPurchases, String currentBP_PRODUCT_ID) {
        if (queryPurchases != null) {
            for (Purchase purchase : queryPurchases) {
                List<String> products = purchase.getProducts();
                for (String produ : products) {
                    if (currentBP_PRODUCT_ID.equals(produ)) {
                        purchase.getOriginalJson();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects the product ids of PURCHASED purchases of the current type and hands them over in
     * one callback. The response code is not checked, and an id appears once for each purchase
     * that contains it.
     */
    public void listOwnedProducts(final BillingOwnedProdListener delegate) {

        if (delegate != null) {
            String skuType = getSKUType();
            final List<String> res = new ArrayList<>();
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(skuType)
                    .build();
            mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> queryPurchases) {

                    for (Purchase purchase : queryPurchases) {

                        // Process the result.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            List<String> products = purchase.getProducts();
                            res.addAll(products);
                        }


                    }
                    delegate.onResult(res);
                }
            });

        }
    }

    public interface BillingOwnedProdListener {
        void onResult(List<String> products);
    }

    /**
     * Does nothing when the client is not ready; no error callback is made in that case.
     */
    public void subscribe(Activity activity, String currentBP_PRODUCT_ID) {
        if (mBillingClient.isReady()) {
            this.initiatePurchase(activity, currentBP_PRODUCT_ID, BillingClient.ProductType.SUBS);
        }

    }


    /**
     * Same readiness rule as subscribe, but for one-time products.
     */
    public void purchase(Activity activity, String currentBP_PRODUCT_ID) {

        if (mBillingClient.isReady()) {
            this.initiatePurchase(activity, currentBP_PRODUCT_ID, BillingClient.ProductType.INAPP);
        }

    }


    /**
     * Looks up the product first, because the purchase flow needs its ProductDetails, and then
     * launches the flow for the first result. A non-OK query, or an empty result reported as -100,
     * goes to onBillingError.
     */
    private void initiatePurchase(Activity activity, String productId, String skuType) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(skuType)
                        .build());


        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {



                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        Log.d(TAG, "initiatePurchase onProductDetailsResponse");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();

                            if (!skuDetailsList.isEmpty()) {
                                ProductDetails details = skuDetailsList.get(0);
                                String offerToken = "";
                                // One-time products have no subscription offers, so the token
                                // stays empty. For subscriptions, the first listed offer's token
                                // is used, and the catch keeps the empty token if that list is
                                // empty.
                                if (details.getSubscriptionOfferDetails() != null) {
                                    try {
                                        offerToken =  details.getSubscriptionOfferDetails().get(0).getOfferToken();
                                    } catch (Exception e) {
                                        // keep the empty offer token
                                    }
                                }

                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(details)
                                                        .setOfferToken(offerToken)
                                                        .build()
                                        );

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                // The result of the flow is not delivered here; it arrives later
                                // through the purchase-update listener set in initialize.
                                mBillingClient.launchBillingFlow(activity, billingFlowParams);
                            } else  if (BillingProcessor.this.delegate != null) {
                                BillingProcessor.this.delegate.onBillingError(-100,null);
                            }

                        } else    if (BillingProcessor.this.delegate != null) {
                            BillingProcessor.this.delegate.onBillingError(billingResult.getResponseCode(),null);

                        }

                    }
                }
        );


    }

}
