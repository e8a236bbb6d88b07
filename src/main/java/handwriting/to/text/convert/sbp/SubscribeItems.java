/*
 * Builds the list of subscription offers. Each call parses the bundled SID config again, with no
 * caching. Entries whose order is above 3 are skipped. Each remaining entry becomes a
 * SubscribeItem filled from preference strings keyed by the SID plus a suffix from SIDConstants.
 */
package handwriting.to.text.convert.sbp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.sbp.sidsp.SIDParser;

import java.util.ArrayList;
import java.util.List;

public class SubscribeItems {
    public static ArrayList<SubscribeItem> getSubscribeItems(Context context){
        SIDParser sidParser = new SIDParser();
        SIDParser.SIDsConfig sidsConfig = sidParser.parse(sidParser.getConfigJSON(context,R.raw.sids));
        List<SIDParser.SIDItem> currentSIDs = sidsConfig.getSids();
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);

        ArrayList<SubscribeItem> res = new ArrayList<>();

        for(SIDParser.SIDItem item : currentSIDs){
            // Keeps orders up to and including 3; for example, orders 1, 2, 3 and 5 give three
            // items, in config order rather than sorted.
            if(item.getOrder()>3) continue;

            String sid = item.getSid();
            // Each missing preference gives an empty string, so an offer whose details were never
            // stored still appears, with blank fields.
            String title = sharedPreferences.getString(sid+SIDConstants.SID_SUFF_TITLE,"");
            String cost = sharedPreferences.getString(sid+SIDConstants.SID_SUFF_COST,"");
            String period = sharedPreferences.getString(sid+SIDConstants.SID_SUFF_PERIOD,"");
            String trialperiod = sharedPreferences.getString(sid+SIDConstants.SID_SUFF_TRIALPERIOD,"");

            res.add(
                    new SubscribeItem(
                            sid,title,cost,period,trialperiod
                    )
            );
        }
        return res;
    }

}
