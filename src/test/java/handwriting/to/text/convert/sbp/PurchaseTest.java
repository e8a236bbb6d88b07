/*
 * Checks the subscription setup: the SKU list read from the raw sids resource, the cached SKU
 * details that SubscribeItems builds on, and the rule that decides whether a purchase is recorded
 * in preferences. Purchase flags are boolean preferences keyed by CryptUtils.salt_md5 of a SKU.
 * The tests pin down the digest's composition, then show that only a known SKU under that key
 * counts.
 */
package handwriting.to.text.convert.sbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.sbp.sidsp.SIDParser;
import handwriting.to.text.convert.utils.CryptUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSkuConfigAndItsItemsWithCachedDetailsComeFromSids() {
        SIDParser parser = new SIDParser();
        List<SIDParser.SIDItem> sids = parser.parse(parser.getConfigJSON(context, R.raw.sids)).getSids();
        // The first two config entries must be premiumw and then 50discweek, in that order.
        assertEquals("premiumw", sids.get(0).getSid());
        assertEquals("50discweek", sids.get(1).getSid());

        // Cached details are stored as the SKU followed by _title, _cost, _period and
        // _trialperiod. The item built for premiumw reads each one back.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("premiumw_title", "Weekly").putString("premiumw_cost", "$4.99")
                .putString("premiumw_period", "P1W").putString("premiumw_trialperiod", "P3D").commit();
        SubscribeItem item = SubscribeItems.getSubscribeItems(context).get(0);
        assertEquals("premiumw", item.getSid());
        assertEquals("Weekly", item.getTitle());
        assertEquals("$4.99", item.getCost());
        assertEquals("P1W", item.getPeriod());
        assertEquals("P3D", item.getTrialPeriod());
    }

    @Test
    public void aPurchaseFlagCountsOnlyUnderTheSaltedMd5OfAKnownSku() {
        // A known MD5 test vector pins down md5 as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptUtils.md5("abc"));
        // salt_md5 of a SKU is the md5 of DEFAULT_SALT followed by the md5 of the SKU.
        assertEquals(CryptUtils.md5(CryptUtils.DEFAULT_SALT + CryptUtils.md5("premiumw")), CryptUtils.salt_md5("premiumw", ""));
        assertFalse(PurchaseUtils.isAlreadyPurchasedSP(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("premiumw", true)
                .putBoolean(CryptUtils.salt_md5("monthly", CryptUtils.DEFAULT_SALT), true).commit();
        // A flag under the plain SKU name does not count, and neither does a salted flag for
        // monthly, a SKU that is not in the config.
        assertFalse(PurchaseUtils.isAlreadyPurchasedSP(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(CryptUtils.salt_md5("50discweek", CryptUtils.DEFAULT_SALT), true).commit();
        // A salted flag for a known SKU, here 50discweek, is enough to count as purchased.
        assertTrue(PurchaseUtils.isAlreadyPurchasedSP(context));
    }
}
