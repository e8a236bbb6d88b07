/*
 * Runs the subscription paywall. initBilling reads subscription ids from the raw sids resource and
 * starts a BillingProcessor. Once billing is ready, it requests listing details for each id,
 * caches the returned title, price and periods in default shared preferences under the sku plus a
 * suffix, and refreshes the price line for the shown product. onCreate chooses the id the Buy
 * button subscribes to from the time since the stored paywall timer, and fills the price line from
 * the cache first. A completed purchase goes through donePurchase, which stores the flag, returns
 * RESULT_OK and finishes.
 */
package handwriting.to.text.convert.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.Purchase;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.sbp.BillingProcessor;
import handwriting.to.text.convert.sbp.sidsp.SIDParser;
import handwriting.to.text.convert.utils.CryptUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PremiumActivity extends AppCompatActivity {
    protected static String LOG_TAG = "PremiumActivity";

    /**
     * Set true only in onBillingInitialized; until then the Buy button shows a toast instead of
     * subscribing.
     */
    protected boolean isReadyForPurchase = false;
    protected BillingProcessor mBP;
    /**
     * Product id whose price is shown and bought; onCreate replaces this default with "premiumw"
     * or the discount id right after initBilling returns.
     */
    protected String sid1 = "premium";

    /**
     * Records the purchase under the salted key and "productId", then closes with RESULT_OK;
     * commit() writes synchronously, so the values are stored before the activity finishes.
     */
    protected void donePurchase(String productId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        String nKey = CryptUtils.salt_md5(productId, CryptUtils.DEFAULT_SALT);
        edit.putBoolean(nKey, true);
        edit.putString("productId", productId);
        edit.commit();
        Toast.makeText(getApplicationContext(), "Subscribed", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    protected void initBilling() {
        SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        SIDParser parser = new SIDParser();
        String sidsJSON = parser.getConfigJSON(this, R.raw.sids);
        SIDParser.SIDsConfig sidModel = parser.parse(sidsJSON);
        List<SIDParser.SIDItem> currentSIDs = sidModel.getSids();
        // Cleared before the new processor is assigned to mBP and initialized, so a tap during
        // setup gets the not-ready toast; mBP must be set before initialize because the callbacks
        // use it.
        isReadyForPurchase = false;
        mBP = new BillingProcessor(this, new BillingProcessor.IBillingHandler(){
            @Override
            public void onBillingInitialized() {
                isReadyForPurchase = true;

                // Price lookups wait until the subscription list arrives; the list itself is not
                // inspected, and each configured sid triggers one getPurchaseListingDetails call
                // whose answer comes back through onInitSKUPrices.
                mBP.getSubscribes(new BillingProcessor.BillingSubsListener() {
                    @Override
                    public void onResult(List<Purchase> subsList) {
                        Log.d(LOG_TAG, "BillingSubsListener.onResult");
                        for (SIDParser.SIDItem sidItem: currentSIDs) {
                            String itemSID = sidItem.getSid();
                            mBP.getPurchaseListingDetails(itemSID);
                        }
                    }
                });
            }

            @Override
            public void onProductPurchased(String productId) {
                donePurchase(productId);
            }

            @Override
            public void onPurchaseHistoryRestored() {}

            @Override
            public void onInitSKUPrices(BillingProcessor.MBSKUDetails skuDetailsObject) {
                String sku = skuDetailsObject.getSku();
                String title = skuDetailsObject.getTitle();
                String price = skuDetailsObject.getPrice();
                String period = skuDetailsObject.getSubscriptionPeriod();
                String trialPeriod = skuDetailsObject.getFreeTrialPeriod();

                // Cached per sku: for example, sku "premiumw" priced "$4.99" is stored as
                // premiumw_cost = "$4.99", next to premiumw_title, premiumw_period and
                // premiumw_trialperiod. onCreate reads the _cost entry on later visits before
                // billing answers.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(sku + "_title", title);
                editor.putString(sku + "_cost", price);
                editor.putString(sku + "_period", period);
                editor.putString(sku + "_trialperiod", trialPeriod);
                editor.apply();

                // Compared against sid1 as it stands when the callback runs, so only the product
                // behind the Buy button updates the price shown on screen.
                if (TextUtils.equals(sku, sid1)) {
                    String str = "then " + price + " per week";
                    TextView tvTrialDesc = findViewById(R.id.tvTrialDesc);
                    TextView tvTrialString = findViewById(R.id.tvTrialString);
                    tvTrialDesc.setText("Try 3 days free");
                    if (!TextUtils.isEmpty(price)) tvTrialString.setText(str);
                }
            }

            @Override
            public void onInitSKUPrices(String sku, String price) {}

            @Override
            public void onBillingError(int errorCode, Throwable error) {}
        });

        mBP.initialize();
    }

    //region ---------------------------------------- ON CREATE ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        setContentView(R.layout.activity_premium);
        // Billing starts before sid1 is chosen below; the callbacks read the field when they fire,
        // not this early value.
        initBilling();

        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            // The KEY_PREM_SHOWMAIN extra makes closing the paywall open CameraXLiveActivity;
            // without it the screen just returns RESULT_OK.
            if(getIntent() != null && getIntent().hasExtra("KEY_PREM_SHOWMAIN")) {
                Intent showApp = new Intent(this, CameraXLiveActivity.class);
                startActivity(showApp);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        );

        sid1 = "premiumw";
        SharedPreferences paywallSP = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing timer reads as 0, which makes diff the whole current epoch time, far past the
        // window below, so the regular weekly id stays.
        long paywallTimer = paywallSP.getLong("paywalltimer", 0);
        long currTime = System.currentTimeMillis();
        long diff = currTime - paywallTimer;
        // Elapsed time is truncated to whole hours. A timer set 100 hours 40 minutes ago gives
        // 100, which falls in the window and switches to "50discweek"; 60 hours gives 60 and keeps
        // "premiumw".
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        // discount offer is shown only within this window of hours since the paywall timer
        if (hours >= 74 && hours < 194) {
            sid1 = "50discweek";
            TextView tvCaption = findViewById(R.id.tvCaption);
            tvCaption.setTextColor(0xFFFFFFFF);
            tvCaption.setText("DISCOUNT");
            RelativeLayout rlDiscount = findViewById(R.id.rlDiscount);
            rlDiscount.setVisibility(View.VISIBLE);
        }

        // Price cached by an earlier onInitSKUPrices. It is empty on a first visit, and then the
        // price line keeps its layout text until billing fills it.
        String str = paywallSP.getString(sid1 + "_cost", "");
        String result = "then " + str + " per week";
        TextView tvTrialDesc = findViewById(R.id.tvTrialDesc);
        TextView tvTrialString = findViewById(R.id.tvTrialString);
        tvTrialDesc.setText("Try 3 days free");
        if (!TextUtils.isEmpty(str)) tvTrialString.setText(result);

        RelativeLayout bynBuy = findViewById(R.id.bynBuy);
        // Captures the id chosen now, so the button keeps subscribing to it even if sid1 is
        // reassigned later.
        String finalSid = sid1;
        bynBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also blocks taps made before onBillingInitialized has fired.
                if (TextUtils.isEmpty(finalSid) || !isReadyForPurchase) {
                    Toast.makeText(getApplicationContext(), "Billing client is not ready", Toast.LENGTH_SHORT).show();
                    return;
                }
                mBP.subscribe(PremiumActivity.this, finalSid);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        // Back mirrors the close button: it sets RESULT_OK and, when the extra is present, starts
        // CameraXLiveActivity before finishing.
        if(getIntent() != null && getIntent().hasExtra("KEY_PREM_SHOWMAIN")) {
            Intent showApp = new Intent(this, CameraXLiveActivity.class);
            startActivity(showApp);
        }
        super.onBackPressed();
    }
    //endregion
}
