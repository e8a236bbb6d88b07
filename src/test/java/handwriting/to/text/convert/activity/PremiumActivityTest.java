/*
 * Tests the pay wall: trial and price text, the time-limited discount, a purchase attempt without
 * billing, and the close and back exits. Prices are read from cached preferences, which setUp
 * seeds for both SKUs. The discount window is driven by the paywalltimer preference measured from
 * the current time. Every exit is expected to set RESULT_OK.
 */
package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        Host.start();
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Cached prices for the weekly SKU and the discount SKU. The trial string shows whichever
        // one is offered.
        sp.edit().putString("premiumw_cost", "$4.99").putString("50discweek_cost", "$2.49").commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTrialAndCachedPriceAndBuyNeedsBilling() {
        PremiumActivity payWall = Host.launch(PremiumActivity.class, null);
        // With no paywalltimer stored, the discount block stays hidden and the weekly price is
        // used.
        assertEquals("Try 3 days free", text(payWall, R.id.tvTrialDesc));
        assertEquals("then $4.99 per week", text(payWall, R.id.tvTrialString));
        assertEquals(View.GONE, payWall.findViewById(R.id.rlDiscount).getVisibility());

        payWall.findViewById(R.id.bynBuy).performClick();
        // With no billing connection in the test environment, Buy only shows a toast.
        assertEquals("Billing client is not ready", ShadowToast.getTextOfLatestToast());

        payWall.findViewById(R.id.btnClose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(payWall).getResultCode());
        assertTrue(payWall.isFinishing());
        // Close sets RESULT_OK and finishes without starting anything. Opening the next screen is
        // left to the caller.
        assertNull(shadowOf(payWall).getNextStartedActivity());
    }

    @Test
    public void offersTheDiscountBetween74And194HoursAfterThePayWallTimer() {
        long now = System.currentTimeMillis();
        sp.edit().putLong("paywalltimer", now - TimeUnit.HOURS.toMillis(73)).commit();
        assertEquals(View.GONE, Host.launch(PremiumActivity.class, null).findViewById(R.id.rlDiscount).getVisibility());
        sp.edit().putLong("paywalltimer", now - TimeUnit.HOURS.toMillis(194)).commit();
        assertEquals(View.GONE, Host.launch(PremiumActivity.class, null).findViewById(R.id.rlDiscount).getVisibility());

        sp.edit().putLong("paywalltimer", now - TimeUnit.HOURS.toMillis(100)).commit();
        PremiumActivity payWall = Host.launch(PremiumActivity.class, null);
        // At 100 hours the discount is shown, with its caption and the $2.49 price in the trial
        // line.
        assertEquals(View.VISIBLE, payWall.findViewById(R.id.rlDiscount).getVisibility());
        assertEquals("DISCOUNT", text(payWall, R.id.tvCaption));
        assertEquals("then $2.49 per week", text(payWall, R.id.tvTrialString));
    }

    @Test
    public void backWithShowMainReturnsOkAndOpensTheCamera() {
        // KEY_PREM_SHOWMAIN makes back also open the camera, besides returning RESULT_OK.
        PremiumActivity payWall = Host.launch(PremiumActivity.class, new Intent().putExtra("KEY_PREM_SHOWMAIN", true));
        payWall.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(payWall).getResultCode());
        assertEquals(CameraXLiveActivity.class.getName(), shadowOf(payWall).getNextStartedActivity().getComponent().getClassName());
        assertTrue(payWall.isFinishing());
    }
}
