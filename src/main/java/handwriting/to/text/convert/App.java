/*
 * Runs once per process start to record launch bookkeeping, set up the ads SDK, bind the
 * recognition service, connect billing and count app opens for analytics, in the fixed order that
 * onCreate calls them. The launch counter and first-run timestamp live in default shared
 * preferences. Billing callbacks turn store data into preference entries: title, price and period
 * strings keyed by product id, and a boolean entitlement flag keyed by a salted MD5 of each
 * product id listed in the bundled config. Other code can then read purchase state from
 * preferences without querying billing.
 */
package handwriting.to.text.convert;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import handwriting.to.text.convert.sbp.BillingProcessor;
import handwriting.to.text.convert.sbp.PurchaseUtils;
import handwriting.to.text.convert.sbp.sidsp.SIDParser;
import handwriting.to.text.convert.service.RecognizeService;
import handwriting.to.text.convert.utils.CryptUtils;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {

    protected static String LOG_TAG = "App";
    /**
     * Null until initBP assigns it; the billing callbacks read this field, and it is set before
     * initialize() is called.
     */
    protected BillingProcessor mBP = null;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // Zero when the key is absent, so the first launch ends up with a count of 1 after the
        // increment.
        int myInt = settings.getInt("dsruncount", 0);
        myInt++;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dsruncount", myInt);
        long firstRun = settings.getLong("firsttimerun", 0);

        // Example: on the first launch myInt is 1, so the else branch writes the current time to
        // both firsttimerun and paywalltimer. On a third launch with a stored timestamp the
        // existing values are kept. If the timestamp is 0 on a later launch, it is written again.
        if(myInt > 1 && firstRun != 0) {
        } else {
            firstRun = System.currentTimeMillis();
            editor.putLong("firsttimerun", firstRun);
            editor.putLong("paywalltimer", firstRun);
        }
        // A single apply persists the counter and any new timestamps together, asynchronously.
        editor.apply();

        initMobileAds();

        initService();
        initBP();

        // Uses its own counter, kept apart from dsruncount.
        checkOpenCount();
    }

    protected void initService() {
        // The connection callbacks do nothing; binding with BIND_AUTO_CREATE serves only to create
        // the service and keep it running while bound.
        Intent intent = new Intent(this, RecognizeService.class);
        try {
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // Any exception from binding or starting is caught and printed, so app startup
            // continues without the service.
            if(!bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                startService(intent);
                // If binding failed, start the service directly.
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initMobileAds() {
        // Initialization is asynchronous and its status is ignored; onCreate does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("1518C3AB9A3EA41FC0D1241C5799F4FA");

        testDeviceIds.add("24729C4E71E0072B90BC485BD8330F80");
        testDeviceIds.add("BA1501F4EECE03FC7FF15A02879F2C05");
        testDeviceIds.add("B36F572130CE629D75C3FDA5775771A4");
        testDeviceIds.add("DE655E053286E35546A78A3F9E861E52");
        // The configuration applies globally, so requests from the listed devices are treated as
        // test traffic.
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    protected void initBP() {
        final Context context = this;
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SIDParser sidparser = new SIDParser();
        // Product ids come from the bundled raw JSON config; the final list is captured by the
        // callbacks below.
        String json = sidparser.getConfigJSON(this, R.raw.sids);
        final List<SIDParser.SIDItem> currentSIDs = sidparser.parse(json).getSids();

        mBP = new BillingProcessor(this, new BillingProcessor.IBillingHandler() {
            @Override
            public void onInitSKUPrices(String s, String s1) {
            }

            // For product id x this writes x_title, x_cost, x_period and x_trialperiod,
            // overwriting earlier values on each refresh.
            @Override
            public void onInitSKUPrices(BillingProcessor.MBSKUDetails skuDetailsObject) {
                Log.d(LOG_TAG, "onInitSKUPrices");
                String sid = skuDetailsObject.getSku();
                String title = skuDetailsObject.getTitle();
                String price = skuDetailsObject.getPrice();
                String subs_period = skuDetailsObject.getSubscriptionPeriod();
                String subs_trial_period = skuDetailsObject.getFreeTrialPeriod();

                SharedPreferences.Editor editor = sp.edit();
                editor.putString(sid + "_title", title);
                editor.putString(sid + "_cost", price);
                editor.putString(sid + "_period", subs_period);
                editor.putString(sid + "_trialperiod", subs_trial_period);
                editor.apply();
            }

            @Override
            public void onProductPurchased(String s) {
            }

            @Override
            public void onBillingError(int i, Throwable throwable) {
                Log.d(LOG_TAG, "onBillingError");
                // Falls back to the purchase state already stored in preferences; the result of
                // the call is discarded.
                PurchaseUtils.isAlreadyPurchasedSP(context);
            }

            @Override
            public void onBillingInitialized() {
                Log.d(LOG_TAG, "onBillingInitialized");

                final SharedPreferences.Editor editor = sp.edit();
                // For each configured id this requests listing details, which arrive later through
                // onInitSKUPrices. It then stores whether that id is an active subscription.
                // Because false is written as well, a lapsed subscription clears its flag.
                mBP.getSubscribes(new BillingProcessor.BillingSubsListener() {

                    @Override
                    public void onResult(List<Purchase> purchaseList) {
                        Log.d(LOG_TAG, "BillingSubsListener.onResult");
                        for(SIDParser.SIDItem item: currentSIDs) {
                            String sid = item.getSid();
                            mBP.getPurchaseListingDetails(sid);
                            String sid_amd5 = CryptUtils.salt_md5(sid, CryptUtils.DEFAULT_SALT);
                            boolean isSubs = mBP.isSubscribed(purchaseList, sid);
                            editor.putBoolean(sid_amd5, isSubs);
                            editor.apply();
                        }
                    }
                });
            }

            @Override
            public void onPurchaseHistoryRestored() {
                Log.d(LOG_TAG, "onPurchaseHistoryRestored Start");
                final SharedPreferences.Editor editor = sp.edit();
                // Restored history only sets flags to true for owned products that match a
                // configured id; it never clears a flag.
                mBP.listOwnedProducts(new BillingProcessor.BillingOwnedProdListener() {

                    @Override
                    public void onResult(List<String> skus) {
                        Log.d(LOG_TAG, "BillingOwnedProdListener.onResult");
                        for(String sku: skus) {
                            Log.d(LOG_TAG, "onPurchaseHistoryRestored Owned Managed Product: " + sku);
                            for(SIDParser.SIDItem item: currentSIDs) {
                                String sid = item.getSid();
                                if(TextUtils.equals(sku, sid)) {
                                    String sid_amd5 = CryptUtils.salt_md5(sid, CryptUtils.DEFAULT_SALT);
                                    editor.putBoolean(sid_amd5, true);
                                    editor.apply();
                                }
                            }
                        }
                    }
                });
            }
        });
        // Called last, so the handler and mBP are both in place before any callback can run.
        mBP.initialize();
    }

    protected void sendFBEvents(String event) {
        // Log an analytics event without parameters.
        Bundle params = new Bundle();
        // The empty bundle sends the event with no parameters.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(event, params);
    }

    protected void checkOpenCount() {
        SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        String key = "app_rc_66";
        int open_count = preferences.getInt(key, 0);
        open_count++;
        preferences.edit().putInt(key, open_count).apply();
        // Example: the stored count goes 1, 2, 3, 4 across launches; second_open fires at 2 and
        // third_open at 3, and later launches send nothing.
        if(open_count == 2) {
            sendFBEvents("second_open");
        }
        if(open_count == 3) {
            sendFBEvents("third_open");
        }
    }

}
