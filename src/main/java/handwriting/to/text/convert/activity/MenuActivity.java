/*
 * Shows the app's settings menu. The close button and the App item end the activity, Premium opens
 * PremiumActivity, and the share, review and email items hand off to AppUtils. When
 * PurchaseUtils.isAlreadyPurchasedSP reports a purchase, the premium caption, Premium item and
 * Restore item are hidden. Restore reads the stored subscription id and builds a BillingProcessor.
 * Its initialized callback starts a subscription for that id, and a completed purchase is recorded
 * in default shared preferences under a key derived with CryptUtils.salt_md5.
 */
package handwriting.to.text.convert.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.sbp.BillingProcessor;
import handwriting.to.text.convert.sbp.PurchaseUtils;
import handwriting.to.text.convert.utils.AppUtils;
import handwriting.to.text.convert.utils.CryptUtils;

public class MenuActivity extends AppCompatActivity {

    /**
     * Created anew on every Restore tap and kept in this field so the handler's callbacks can
     * reach it.
     */
    protected BillingProcessor mBP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // EdgeToEdge lets the layout draw under the system bars, so the content view is padded by
        // their insets to keep the menu items clear of them; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        setContentView(R.layout.activity_menu);

        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
                    finish();
                }
        );
        initMainMenu();
    }

    //region ---------------------------------------- SETTINGS MENU ----------------------------------------

    private void initMainMenu() {

        // Purchased users get no premium or restore entries, though the click listeners below are
        // still attached to the hidden views.
        if (PurchaseUtils.isAlreadyPurchasedSP(this)) {
            TextView tvPremium = findViewById(R.id.tvPremium);
            LinearLayout mnuPremium = findViewById(R.id.mnuPremium);
            LinearLayout mnuRestore = findViewById(R.id.mnuRestore);
            tvPremium.setVisibility(View.GONE);
            mnuPremium.setVisibility(View.GONE);
            mnuRestore.setVisibility(View.GONE);
        }

        LinearLayout mnuApp = findViewById(R.id.mnuApp);
        mnuApp.setOnClickListener(view -> finish());

        LinearLayout mnuPremium = findViewById(R.id.mnuPremium);
        mnuPremium.setOnClickListener(view -> {
            Intent i = new Intent(this, PremiumActivity.class);
            startActivity(i);
        });

        LinearLayout mnuRestore = findViewById(R.id.mnuRestore);
        mnuRestore.setOnClickListener(view -> {
            // An empty or absent stored id means there is nothing to restore, so the tap does
            // nothing.
            String choosenSID = PurchaseUtils.getPurchasedSid(this);
            if (TextUtils.isEmpty(choosenSID)) return;

            // mBP must be assigned before initialize() is called, because onBillingInitialized
            // reads this field to call subscribe on it.
            mBP = new BillingProcessor(this, new BillingProcessor.IBillingHandler() {
                @Override
                public void onBillingInitialized() {
                    mBP.subscribe(MenuActivity.this, choosenSID);
                }

                @Override
                public void onProductPurchased(String productId) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MenuActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    // Writes the same pair as PremiumActivity.donePurchase: true under the salted
                    // key, plus the raw product id under "productId"; apply() stores them in the
                    // background.
                    String nKey = CryptUtils.salt_md5(productId, CryptUtils.DEFAULT_SALT);
                    editor.putBoolean(nKey, true);
                    editor.putString("productId", productId);
                    editor.apply();
                    Toast.makeText(getApplicationContext(), "Subscribed", Toast.LENGTH_SHORT).show();
                }

                // The restore outcome is reported only through onProductPurchased; the other
                // callbacks do nothing here.
                @Override
                public void onPurchaseHistoryRestored() {
                }

                @Override
                public void onInitSKUPrices(BillingProcessor.MBSKUDetails skuDetailsObject) {
                }

                @Override
                public void onInitSKUPrices(String sku, String price) {
                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {
                }
            });

            mBP.initialize();
        });

        LinearLayout mnuEmailUs = findViewById(R.id.mnuEmailUs);
        mnuEmailUs.setOnClickListener(view -> AppUtils.openReport(this));


        LinearLayout fbShare = findViewById(R.id.mnuShare);
        fbShare.setOnClickListener(view -> AppUtils.openShare(this));

        LinearLayout fbRate = findViewById(R.id.mnuReview);
        fbRate.setOnClickListener(view -> AppUtils.openPlaystore(this));
    }

    //endregion
}
