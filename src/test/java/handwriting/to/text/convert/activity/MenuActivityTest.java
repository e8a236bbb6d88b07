/*
 * Covers the menu for an unpaid and a paid user. For an unpaid user, each item is pressed in turn
 * and the intent it starts is read back from the started-activity queue. For a paid user, the
 * purchase entries are hidden. The paid state comes from a preference stored under the salted MD5
 * of a SKU.
 */
package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;
import handwriting.to.text.convert.utils.CryptUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void itemsOpenThePayWallMailShareAndTheStore() {
        MenuActivity menu = Host.launch(MenuActivity.class, null);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mnuPremium).getVisibility());

        // getNextStartedActivity pops each intent, so every later check sees only the start caused
        // by the item just pressed.
        menu.findViewById(R.id.mnuPremium).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // no SKU stored: Restore does nothing
        menu.findViewById(R.id.mnuRestore).performClick();
        // No SKU is stored here, so Restore must start nothing.
        assertNull(shadowOf(menu).getNextStartedActivity());

        menu.findViewById(R.id.mnuEmailUs).performClick();
        Intent mail = shadowOf(menu).getNextStartedActivity();
        assertArrayEquals(new String[]{menu.getString(R.string.report_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(menu.getString(R.string.report_caption), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body must include the Android version text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android "));

        menu.findViewById(R.id.mnuShare).performClick();
        // Share goes through a chooser, so the app link is read from the wrapped EXTRA_INTENT.
        Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(menu.getString(R.string.app_name)));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=handwriting.to.text.convert"));

        menu.findViewById(R.id.mnuReview).performClick();
        assertEquals("market://details?id=handwriting.to.text.convert", shadowOf(menu).getNextStartedActivity().getDataString());
        // a device with no store
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu.findViewById(R.id.mnuReview).performClick();
        Host.idle();
        assertEquals("Couldn't find PlayStore on this device", ShadowToast.getTextOfLatestToast());

        // The app item only finishes the menu.
        menu.findViewById(R.id.mnuApp).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void paidHidesPremiumAndRestoreAndCloseFinishes() {
        // Either known SKU counts as paid. Here the 50discweek flag alone hides the premium
        // caption, the premium item and the restore item.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(CryptUtils.salt_md5("50discweek", CryptUtils.DEFAULT_SALT), true).commit();
        MenuActivity menu = Host.launch(MenuActivity.class, null);
        assertEquals(View.GONE, menu.findViewById(R.id.tvPremium).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.mnuPremium).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.mnuRestore).getVisibility());
        menu.findViewById(R.id.btnClose).performClick();
        assertTrue(menu.isFinishing());
    }
}
