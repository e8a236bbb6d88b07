/*
 * Answers whether a purchase is recorded in the default shared preferences. isAlreadyPurchasedSP
 * parses the bundled SID list once into a static cache, then looks for a boolean flag stored under
 * a salted MD5 of each SID. getPurchasedSid reads a stored product id.
 */
package handwriting.to.text.convert.sbp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.sbp.sidsp.SIDParser;
import handwriting.to.text.convert.utils.CryptUtils;

import java.util.List;

public class PurchaseUtils {

    /**
     * Filled on the first isAlreadyPurchasedSP call and kept for the life of the process, so later
     * calls skip parsing.
     */
    private static List<SIDParser.SIDItem> currentSIDs = null;


    public static boolean isAlreadyPurchasedSP(Context context){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);

        boolean res = false;

        if(currentSIDs == null){
            SIDParser sidParser = new SIDParser();
            SIDParser.SIDsConfig sidsConfig = sidParser.parse(sidParser.getConfigJSON(context,R.raw.sids));
            currentSIDs = sidsConfig.getSids();

        }
        for(SIDParser.SIDItem item : currentSIDs){
            // Stops at the first SID whose hashed key holds true; an empty SID list leaves the
            // result false.
            res = sharedPreferences.getBoolean(CryptUtils.salt_md5(item.getSid(),CryptUtils.DEFAULT_SALT),false);
            if(res) break;
        }
        return res;
    }

    public static String getPurchasedSid(Context context){
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no product id was stored.
        return sharedPreferences.getString("productId","");
    }

    public static boolean isReadyForPurchase(){
        return true;
    }

    public static boolean isSubscription(){
        return true;
    }

}
